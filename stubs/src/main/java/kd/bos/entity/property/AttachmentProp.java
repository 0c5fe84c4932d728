package kd.bos.entity.property;

/* Stand-in of the platform's AttachmentProp: an attachment field (multi base data of bd_attachment). */
public class AttachmentProp extends MulBasedataProp {
}
