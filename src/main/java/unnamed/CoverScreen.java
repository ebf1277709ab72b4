/*
 * Runs the cover screen, which loads one cover image and then acts on GameCanvas.currentScreenId.
 * In state 0 it blinks a prompt and waits for a key. State 1 runs the shared menu, whose results 3
 * and 4 record new game or continue and move to state 3. State 3 cycles difficulty 0 to 2 and
 * starts screen 6 after either clearing and saving slot 1 or loading it. The chosen difficulty
 * goes into primary int 2 and is saved in slot 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * <p>Title: 起始菜单</p>
 */
public final class CoverScreen implements Screen {
  private Animation cover;
  private boolean hasSave;
  private int difficulty;
  
  public CoverScreen() {
    //构造函数
    Draw.loadPak("/cover.pak");
    // The image must be read between loadPak and closePak, so loadImage(0) sits between them.
    cover = new Animation();
    cover.addFrame(Draw.loadImage(0));
    Draw.closePak();
    //初始化菜单
    GameCanvas.setupMenu(0, GameCanvas.firstRun?Draw.loadProgress:0, 100);
    hasSave = false;
    difficulty = GameCanvas.getPrimaryInt(2);
  }

  public final void onEnter() {
    switch (GameCanvas.currentScreenId) {
      case 1:
        SoundPlayer.stop();
        SoundPlayer.play(0);
        return;
    }
  }

  public final void update() {
    //按键
    if (GameCanvas.waitingForKey) {
      // Until this key arrives, every frame stops playback; the key clears the wait and starts
      // sound 0.
      if (GameCanvas.isKeyJustPressed(262144)) {
        GameCanvas.waitingForKey = false;
        SoundPlayer.play(0);
      } else {
        SoundPlayer.stop();
      }
      return;
    }
   
    switch(GameCanvas.currentScreenId){
      case 0:
        if (GameCanvas.isKeyJustPressed(-1)) {
          GameCanvas.setPendingScreenId(1);
          return;
        }
        break;
      case 1:
        switch (GameCanvas.updateState()) {
          case 3:
            confirmChoice(true);
            return;
          case 4:
            confirmChoice(false);
            return;
        }
        break;
      case 3:
        // Both keys wrap around, so decrementing 0 gives 2 and incrementing 2 gives 0.
        if(GameCanvas.isKeyJustPressed(16400)){difficulty=--difficulty<0?2:difficulty;}
        if(GameCanvas.isKeyJustPressed(32832)){difficulty=++difficulty>2?0:difficulty;}
        if(GameCanvas.isKeyJustPressed(327712)){
          // hasSave is false after menu result 3: secondary ints 0 and 1 are zeroed and written to
          // slot 1. Otherwise slot 1 is loaded as it is.
          if(!hasSave){
            //清空关卡进度
            GameCanvas.setSecondaryInt(0, 0);
            GameCanvas.setSecondaryInt(1, 0);
            GameCanvas.saveSlots(1);
            GameCanvas.switchScreen(6);
          }else{
            GameCanvas.loadSaveSlots(1);
            GameCanvas.switchScreen(6);
          }
          GameCanvas.setPrimaryInt(2,difficulty);
          GameCanvas.saveSlots(0);
          return;
        }
        if(GameCanvas.isKeyJustPressed(131072)){GameCanvas.setPendingScreenId(1);}
        
             break;
      default:break;
    }
  }

  private final void confirmChoice(boolean newGame) {
    // newGame true, from menu result 3, means there is no save to load in state 3.
    hasSave = !newGame;
    GameCanvas.setPendingScreenId(3);
  }
  
  public final void draw(Graphics graphics) {
    GameCanvas.clearScreen(graphics, -16777216);

//黑色清屏
    if (GameCanvas.currentScreenId == 0 ||(
        GameCanvas.currentScreenId == 1 && 
        0 != (1 << GameCanvas.currentState & 0x19))) {
      GameCanvas.clearScreen(graphics, -16777216);
    }

    if (cover != null) {
        //绘制封面
        cover.draw(graphics, 0, 0, 0, GameCanvas.screenHeight, GameCanvas.screenHeight, 0, 20);
    }
    switch (GameCanvas.currentScreenId) {
      case 0:
        // The prompt shows on 7 of every 10 ticks, for example ticks 0 to 6 but not 7 to 9.
        if (!GameCanvas.waitingForKey && Draw.tick % 10 < 7) {
          Draw.drawText(graphics, "按任意键 继 续", -1, -16777216, 0, -30, GameCanvas.screenWidth,GameCanvas.screenHeight, 170, 33);
        }
        return;
      case 1:
      case 3:
        // Cases 1 and 3 share this branch. State 1 draws the menu and then falls into the default
        // return.
        if (GameCanvas.currentScreenId == 3) {//绘制选择难度界面
          //绘制选择难度背景
          Draw.fillRect(graphics, 0, GameCanvas.menuY -
                        (Draw.fontHeight >> 1), GameCanvas.screenWidth,
                        Draw.fontHeight, -16777216);
          //绘制选择难度文字
          Draw.drawText(graphics,
                        difficulty == 0 ? "简单" :
                        (difficulty == 1 ? "中等" : "困难"),
                        difficulty == 0 ? -10292678 :
                        (difficulty == 1 ? -12167712 : -65536),
                        -16777216,
                        GameCanvas.centerX, GameCanvas.menuY, 0, 0,
                        170, 3);
          //绘制选择难度方向键
          Draw.drawText(graphics, "<", -65536, -16711681,
                        GameCanvas.centerX - GameCanvas.arrowOffset, GameCanvas.menuY,
                        0, 0,
                        495, 3);
          //绘制选择难度方向键
          Draw.drawText(graphics, ">", -65536, -16711681,
                        GameCanvas.centerX + GameCanvas.arrowOffset, GameCanvas.menuY,
                        0, 0,
                        495, 3);
        } else {
          GameCanvas.renderState(graphics);
        }
   
      default:return;
    }
  }
}
