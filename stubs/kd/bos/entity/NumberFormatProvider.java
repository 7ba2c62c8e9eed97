// Stand-in for the platform's number format provider (currency/unit precision per row; none are modelled).
package kd.bos.entity;

public class NumberFormatProvider {
}
