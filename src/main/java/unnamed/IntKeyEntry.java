package unnamed;

// One entry of an IntKeyTable bucket chain.
class IntKeyEntry {
    int key;
    Object value;
    IntKeyEntry next;
}
