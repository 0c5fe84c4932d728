package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/* Stand-in of the platform's AbstractBillPlugIn: base of bill form plug-ins. */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
