package kd.bos.entity.property;

/* Stand-in of the platform's AssistantProp: an assistant data field (a base data reference). */
public class AssistantProp extends BasedataProp {
}
