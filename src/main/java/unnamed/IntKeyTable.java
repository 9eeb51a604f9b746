/*
 * Looks up values by int key in a table of 16 chained buckets.
 */
package unnamed;

public class IntKeyTable {

    private IntKeyEntry[] buckets = new IntKeyEntry[16];
    public Object findValue(int key) {
        // Masking the sign bit keeps the index non-negative: key -1 becomes 0x7fffffff, which is
        // bucket 15.
        for (IntKeyEntry node = buckets[(key & 0x7fffffff) % buckets.length]; node != null; node = node.next) {
            if (node.key == key) {
                return node.value;
            }
        }
        return null;
    }
}
