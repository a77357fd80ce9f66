/*
 * Keeps a growable list of sprites and a view rectangle in world pixels, and paints the visible
 * sprites clipped to that rectangle's on-screen box. Sprites are painted in reverse order of
 * adding, so the first one added is drawn last and ends up on top.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteLayer {
  public Sprite[] sprites;
  public int spriteCount;
  public int growSize;
  public int viewX;
  public int viewY;
  public int viewWidth;
  public int viewHeight;

  public SpriteLayer(int growBy) { this.growSize = growBy; }

  /**
   * When full, a new array with growSize more entries replaces the old one and the contents are
   * copied; with growSize 4, capacity goes from null to 4, then 8.
   */
  public final void add(Sprite sprite) {
    if (this.sprites == null || this.spriteCount == this.sprites.length) {
      Sprite[] arr = new Sprite[this.spriteCount + this.growSize];
      if (this.sprites != null) {
        System.arraycopy(this.sprites, 0, arr, 0, this.spriteCount);
        this.sprites = null;
      }

      this.sprites = arr;
    }

    this.sprites[this.spriteCount++] = sprite;
  }

  public final void setBounds(int x, int y, int w, int h) {
    this.viewX = x;
    this.viewY = y;
    this.viewWidth = w;
    this.viewHeight = h;
  }

  /**
   * The comparisons are strict, so a sprite only touching the view's edge does not count as
   * overlapping.
   */
  public final boolean overlaps(Sprite spr) {
    int right = spr.x + spr.width;
    int bottom = spr.y + spr.height;
    return spr.x < viewX + viewWidth && right > viewX && spr.y < viewY + viewHeight && bottom > viewY;
  }

  public final void draw(Graphics g, int drawX, int drawY) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipRight = clipX + g.getClipWidth();
    int clipBottom = clipY + g.getClipHeight();

    int right = drawX + viewWidth;
    int bottom = drawY + viewHeight;
    // Nothing is painted when the view-sized box at drawX, drawY misses the current clip.
    // Otherwise the clip is narrowed to their intersection and restored afterwards.
    if (drawX < clipRight && right > clipX && drawY < clipBottom && bottom > clipY) {
      int lx = drawX >= clipX ? drawX : clipX;
      int ty = drawY >= clipY ? drawY : clipY;
      int w = (right <= clipRight ? right : clipRight) - lx;
      int h = (bottom <= clipBottom ? bottom : clipBottom) - ty;
      g.setClip(lx, ty, w, h);

      // Sprites are painted relative to the view origin, then restored.
      int i = spriteCount;
      Sprite spr;
      while (i-- != 0) {
        if ((spr = sprites[i]).visible) {
          int savedX = spr.x;
          int savedY = spr.y;
          spr.x -= viewX;
          spr.y -= viewY;
          spr.paint(g);
          spr.x = savedX;
          spr.y = savedY;
        }
      }

      g.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
    }
  }
}
