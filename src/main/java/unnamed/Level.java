package unnamed;

/** One language's text bank: text id n is line n of the bank. */
public class Level {
    private final String[] texts;

    Level(String[] texts) {
        this.texts = texts;
    }

    public String getText(int id) {
        return id < texts.length ? texts[id] : "";
    }
}
