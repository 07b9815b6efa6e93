/**
 * Shared state, kind, animation, position, size and motion fields for sprites.
 */
public class Sprite {
   static GameState stage;
   int state;
   int frameIndex;
   int group;
   int kind;
   int posX;
   int offsetY;
   int posY;
   int width;
   int height;
   int velocity;
   int direction;
   int delay;
   
}
