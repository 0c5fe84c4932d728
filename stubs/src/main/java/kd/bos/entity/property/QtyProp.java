package kd.bos.entity.property;

/* Stand-in of the platform's QtyProp: a quantity field (precision from a unit field). */
public class QtyProp extends DecimalProp {
}
