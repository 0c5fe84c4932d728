package kd.bos.entity.property;

/* Stand-in of the platform's AmountProp: an amount field (precision from a currency field). */
public class AmountProp extends DecimalProp {
}
