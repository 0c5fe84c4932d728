package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/* Stand-in of the platform's SetFilterEvent: the filters a list applies; plug-ins add to them. */
public class SetFilterEvent {
    private final List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() { return qFilters; }
}
