package unnamed;

class Header {
    byte type;
    byte mode;
    short offsetX;
    short offsetY;
    int size;
}
