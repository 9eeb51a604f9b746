/*
 * Plain data holder: pointer and type bytes, x and y shorts, and an int time.
 */
package unnamed;

class Header {
    byte pointer;
    byte type;
    short x;
    short y;
    int time;
}
