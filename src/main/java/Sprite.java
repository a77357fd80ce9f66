/*
 * Base for drawable objects, holding a position, a size and a visibility flag, with subclasses
 * supplying paint.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean visible =true;

    public final void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public abstract void paint(Graphics g);


    public final void setPosition(int x, int y) {
       this.x=x; this.y=y;
    }
}
