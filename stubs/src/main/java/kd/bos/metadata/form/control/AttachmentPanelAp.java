package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/* Stand-in of the platform's AttachmentPanelAp: an attachment panel of a form. */
public class AttachmentPanelAp extends ControlAp<AttachmentPanelAp> {
}
