/*
 * Boots the game: the constructor publishes the MIDlet through Draw.midlet, builds the GameCanvas
 * and starts a thread whose run calls the canvas update and then destroys the MIDlet once update
 * returns.
 */
package main;

import javax.microedition.midlet.MIDlet;

import unnamed.Draw;
import unnamed.GameCanvas;

public class GameMIDlet extends MIDlet implements Runnable {
   GameCanvas curGameScreen;

    
    public GameMIDlet(){
        System.out.println();
        // Set before the canvas is built, because resource loading such as TileMap.loadMap goes
        // through Draw.midlet.
        Draw.midlet = this;
        System.out.println();
        //创建GameCanvas屏幕
        curGameScreen = new GameCanvas();
        new Thread(this).start();
        System.out.println();
        
    }
    //程序启动
    public void startApp() {
    
    }

    //暂停操作
    public void pauseApp() {
        GameCanvas.pauseGame(true);
    }

    // 销毁程序操作
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();       }
    //- 游戏循环工作线程
    public void run() {
        curGameScreen.update();//调用curGameScreen,更新游戏状态
        destroyApp(true);
    }
}
