package kd.bos.util;

/* Stand-in of the platform's StringUtils: the same null-safe text checks as kd.bos.dataentity.utils.StringUtils. */
public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
