/*
 * Unit tests of SmsPopupFilter's text rules: normalizing Persian and Arabic text, telling debit
 * from credit, rejecting codes and ads, and how much bank evidence an unknown sender needs.
 */
package ir.beldezo.app;

import static ir.beldezo.app.SmsPopupFilter.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class SmsPopupFilterTest {
  @Test
  public void normalizesDigitsLettersAndBidiMarks() {
    // Persian and Arabic-Indic digits become ASCII, the Arabic thousands separator becomes a
    // comma, the zero-width non-joiner becomes a space, Arabic yeh becomes Persian yeh and the
    // bidi embedding marks are dropped.
    assertEquals("123,456 ریال", normalize("\u202B۱۲٣٬۴۵۶\u200Cريال\u202C"));
  }

  @Test
  public void tellsDebitFromCreditBySignAndByWord() {
    // The second argument marks the sender as known; here the debit or credit is decided by the
    // trailing or leading sign alone.
    assertEquals("debit", moneyKind("حساب 1234*5678\n1,250,000-\nمانده: 8,400,000", false));
    assertEquals("credit", moneyKind("حساب 1234*5678\n+1,250,000\nمانده: 8,400,000", false));
    assertEquals("debit", moneyKind("خرید: 120,000", true));
    assertEquals("credit", moneyKind("واریز: 120,000", true));
  }

  @Test
  public void refusesCodesAndPromotionsOrLinksWithoutABalance() {
    assertNull(moneyKind("رمز پویا: 123456 خرید: 120,000", true));
    assertTrue(bankRelated("بانک ملت\nرمز پویا: 123456"));
    assertNull(moneyKind("تخفیف ویژه! خرید: 120,000 تومان", true));
    assertNull(moneyKind("خرید: 120,000 www.shop.ir", true));
    // A promotional word is accepted once a balance line is present.
    assertEquals("debit", moneyKind("تخفیف ویژه! خرید: 120,000 مانده: 900,000", true));
    assertFalse(bankRelated("سلام، فردا ساعت 10 جلسه داریم"));
  }

  @Test
  public void unknownSenderNeedsEnoughBankEvidence() {
    assertNull(moneyKind("خرید: 120,000", false));
    assertEquals("debit", moneyKind("بانک ملت خرید: 120,000 ریال", false));
  }
}
