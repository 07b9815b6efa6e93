/**
 * Marker is a rectangular trigger that carries a target map code. activate sets its bounds, with y
 * kept in offsetY, clears touched and sets state 0. reset sets state -1, which isActive treats as
 * off. exitData has four rows, each with three five-int entries ending in 1, 2 or 3, then an empty
 * entry; every exitOrder row lists 0 to 3.
 */
public final class Marker extends Sprite {
   static final int[][] exitOrder = new int[][]{{0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}};
   static final int[][][] exitData = new int[][][]{{{1140, 160, 10, 100, 1}, {1140, 160, 10, 100, 2}, {1140, 160, 10, 100, 3}, new int[0]}, {{1140, 160, 10, 100, 1}, {1140, 160, 10, 100, 2}, {1140, 160, 10, 100, 3}, new int[0]}, {{880, 160, 10, 100, 1}, {880, 160, 10, 100, 2}, {880, 160, 10, 100, 3}, new int[0]}, {{890, 160, 10, 100, 1}, {1120, 160, 10, 100, 2}, {890, 160, 10, 100, 3}, new int[0]}};
   private boolean touched;
   public int targetMap;

   public Marker() {
      this.reset();
   }

   public final void activate(int px, int py, int w, int h, int codes) {
      this.state = 0;
      this.posX = px;
      this.offsetY = py;
      this.width = w;
      this.height = h;
      this.touched = false;
      this.targetMap = codes;
   }

   public final int[] getBounds() {
      return new int[]{this.posX, this.offsetY, this.width, this.height};
   }

   public final void reset() {
      this.touched = false;
      this.state = -1;
   }

   public final void setTouched(boolean used) {
      this.touched = used;
   }

   public final boolean isActive() {
      return this.state != -1;
   }

   public final boolean isTouched() {
      return this.touched;
   }
}
