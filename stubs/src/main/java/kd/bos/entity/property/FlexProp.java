package kd.bos.entity.property;

/* Stand-in of the platform's FlexProp: a flex field (held as a base data reference). */
public class FlexProp extends BasedataProp {
}
