package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** High scores, best score and the chosen stage, kept in the phone's record store. */
public class SaveData {
    /**
     * LoaderRules deletes this store by name, so a new name must be used there too.
     */
    private static final String STORE = "regius";
    public static int[] highScores = new int[10];
    public static int bestScore;
    public static int choice;

    // a missing or unreadable store starts from zeros
    public SaveData() {
        // Zeros first, because the fields are static: a failed read would otherwise keep the
        // previous values.
        highScores = new int[10];
        bestScore = 0;
        choice = 0;
        try {
            // false: reading never creates the store.
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            DataInputStream in;
            try {
                in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            } finally {
                store.closeRecordStore();
            }
            int[] scores = new int[10];
            for (int i = 0; i < scores.length; i++) {
                scores[i] = in.readInt();
            }
            bestScore = in.readInt();
            choice = in.readInt();
            // The scores are kept only when all ten were read.
            highScores = scores;
        } catch (IOException e) {
            // unreadable: the zeros stay
        } catch (RecordStoreException e) {
            // missing: the zeros stay
        }
    }

    public void save() {
        try {
            // Layout: ten scores, best score, choice; twelve ints, 48 bytes, in the order the
            // constructor reads them.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < highScores.length; i++) {
                out.writeInt(highScores[i]);
            }
            out.writeInt(bestScore);
            out.writeInt(choice);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                // The first record added to a new store gets id 1, which later saves overwrite and
                // the constructor reads.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (IOException e) {
            // the scores stay in memory for this run
        } catch (RecordStoreException e) {
            // the scores stay in memory for this run
        }
    }
}
