package kd.bos.form.control;

/* Stand-in of the platform's Control: a control of a form, known by its key. */
public class Control {
    private final String key;

    public Control(String key) { this.key = key; }

    public String getKey() { return key; }
}
