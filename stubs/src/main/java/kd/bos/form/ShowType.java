package kd.bos.form;

/* Stand-in of the platform's ShowType: where a shown form opens. */
public enum ShowType {
    MainNewTabPage, Modal
}
