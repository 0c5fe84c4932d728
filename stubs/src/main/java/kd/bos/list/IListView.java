package kd.bos.list;

import kd.bos.form.IFormView;

/* Stand-in of the platform's IListView: a list of bills of one entity. */
public interface IListView extends IFormView {
    String getBillFormId();
}
