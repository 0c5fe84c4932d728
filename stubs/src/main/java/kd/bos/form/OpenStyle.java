package kd.bos.form;

/* Stand-in of the platform's OpenStyle: how a form is opened. */
public class OpenStyle {
    private ShowType showType;

    public ShowType getShowType() { return showType; }

    public void setShowType(ShowType showType) { this.showType = showType; }
}
