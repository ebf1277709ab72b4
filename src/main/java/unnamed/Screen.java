package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * <p>Title: 屏接口</p>
 *
 * <p>Description: 游戏画面都需要实现此接口来渲染</p>
 */
public interface Screen {
  /**
   * Every game screen implements these three to be entered, updated and drawn.
   */
  void onEnter();

  void update();

  void draw(Graphics g);
}
