/*
 * Calls PriceUtils directly, with no Android runtime: strikePrice wraps a currency's reference
 * price in <s> tags, and discountPercent gives the whole percent off that reference for a price in
 * millionths, for example 4_990_000 (4.99) against 10,00 € giving "50"; a currency without a
 * reference, such as JPY, gets empty strings from both.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** G6: the promo badge: the struck-through reference price and the discount against it. */
public class PurchasePriceTest {

    @Test
    public void discountAgainstTheReferencePriceKeepsTheCents() {
        assertEquals("<s>10,00 \u20ac</s>", PriceUtils.strikePrice("EUR"));
        assertEquals("50", PriceUtils.discountPercent("EUR", 4_990_000));
        assertEquals("50", PriceUtils.discountPercent("USD", 9_990_000));
        assertEquals("70", PriceUtils.discountPercent("RUB", 149_000_000));
        assertEquals("", PriceUtils.discountPercent("JPY", 990_000_000));
        assertEquals("", PriceUtils.strikePrice("JPY"));
    }
}
