package kd.bos.entity.property;

/* Stand-in of the platform's PriceProp: a price field. */
public class PriceProp extends DecimalProp {
}
