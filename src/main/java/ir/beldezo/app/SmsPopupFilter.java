/*
 * Classifies SMS text as bank-related by running fixed regular expressions over a normalized copy
 * of the message. normalize folds digit and letter variants so every pattern sees one form.
 * bankRelated accepts a message if moneyKind finds a signed money movement, if a one-time bank
 * code appears with a number, or if bank-like markers appear with an amount or balance. moneyKind
 * rejects code-style messages, requires a number and an amount, asks direction for "debit" or
 * "credit", then filters promotional or link-bearing texts and scores untrusted senders.
 */
package ir.beldezo.app;

import java.util.regex.Pattern;

final class SmsPopupFilter {
  private static final Pattern CODE = Pattern.compile("(?<![\\u0600-\\u06FF])رمز|(?<![\\u0600-\\u06FF])کد\\s*(?:ورود|تایید|تأیید|فعال)|password|otp|verification", Pattern.CASE_INSENSITIVE);
  private static final Pattern PROMO = Pattern.compile("تخفیف|قرعه\\s*کشی|جایزه|کد\\s*معرف|ثبت\\s*نام|لغو\\s*(?:عضویت|11)|جشنواره|کمپین|بدون\\s*ضامن|وام\\s*(?:فوری|آنی)");
  private static final Pattern RECEIPT = Pattern.compile("شماره\\s*سفارش|شاپرک");
  private static final Pattern LINK = Pattern.compile("https?://|www\\.|\\.(?:ir|com)\\b", Pattern.CASE_INSENSITIVE);
  private static final Pattern NUMBER = Pattern.compile("[0-9][0-9,]{2,}");
  private static final Pattern AMOUNT = Pattern.compile("[0-9][0-9,]*\\s*(?:ریال|تومان)|(?:مبلغ|برداشت|واریز|خرید)\\s*[:：]\\s*[0-9][0-9,]*|(?:مبلغ|برداشت|واریز|خرید|انتقال|پایا)\\s*[:：]?\\s*[-+]?\\s*(?:[0-9]{1,3}(?:,[0-9]{3})+|[0-9]{4,})|[:：]\\s*[-+]?\\s*[0-9]{1,3}(?:,[0-9]{3})+|[0-9][0-9,]{2,}\\s*[-+]|[-+]\\s*[0-9][0-9,]{2,}");
  private static final Pattern DEBIT_WORD = Pattern.compile("برداشت|خرید|کسر|پرید|انتقال\\s*از|پرداخت|کارمزد");
  private static final Pattern CREDIT_WORD = Pattern.compile("واریز|نشست|سود|برگشت|بازگشت");
  private static final Pattern DEBIT_SIGN = Pattern.compile("[0-9][0-9,]{2,}\\s*-(?![0-9])|(?<![0-9])-\\s*[0-9][0-9,]{2,}");
  /**
   * The lookahead skips a plus followed by 98 and eight more digits, so that digit run is not read
   * as a credit amount.
   */
  private static final Pattern CREDIT_SIGN = Pattern.compile("[0-9][0-9,]{2,}\\s*\\+|(?<![0-9])\\+\\s*(?!98[0-9]{8})[0-9][0-9,]{2,}");
  private static final Pattern BALANCE = Pattern.compile("(?:مانده|موجودی|balance)\\s*(?:حساب)?[^0-9\\n]{0,20}?[:：]?\\s*-?[0-9][0-9,]{2,}", Pattern.CASE_INSENSITIVE);
  private static final Pattern ACCOUNT = Pattern.compile("(?:کارت|حساب|سپرده)\\s*:?\\s*[0-9*•.-]{4,}");
  private static final Pattern BANK = Pattern.compile("بانک|بلو|موسسه\\s*(?:اعتباری|مالی)|bank", Pattern.CASE_INSENSITIVE);
  private static final Pattern OTP_BANK = Pattern.compile("(?<![\\u0600-\\u06FF])رمز\\s*(?:پویا|دوم|یکبار\\s*مصرف)|بفرمایید\\s*رمز");
  private static final Pattern BANK_INFO = Pattern.compile("(?:مانده|موجودی)\\s*(?:حساب)?\\s*:?\\s*-?[0-9][0-9,]{2,}|(?:کارت|حساب)\\s*:?\\s*[0-9*•.-]{4,}");

  // Maps Persian/Arabic digits and letter variants to canonical forms and strips bidi control marks.
  static String normalize(String value) {
    StringBuilder builder = new StringBuilder();
    for (char c : value.toCharArray()) {
      // Both digit ranges map to ASCII by offset, so 0x06F5 becomes '5' and NUMBER and AMOUNT can
      // use [0-9].
      if (c >= 0x06F0 && c <= 0x06F9) c = (char)('0' + c - 0x06F0);
      else if (c >= 0x0660 && c <= 0x0669) c = (char)('0' + c - 0x0660);
      else if (c == 0x064A || c == 0x0649) c = 0x06CC;
      else if (c == 0x0643) c = 0x06A9;
      else if (c == 0x066C) c = ',';
      else if (c == 0x200C || c == 0x00A0) c = ' ';
      // Directional marks are dropped, not replaced, so a mark between digits leaves the run
      // unbroken.
      if (c == 0x200E || c == 0x200F || c >= 0x202A && c <= 0x202E || c >= 0x2066 && c <= 0x2069) continue;
      builder.append(c);
    }
    return builder.toString();
  }

  static boolean bankRelated(String message) {
    if (message == null || message.isEmpty()) return false;
    String text = normalize(message);
    // The raw message is passed because moneyKind normalizes on its own. Passing true skips the
    // sender score.
    if (moneyKind(message, true) != null) return true;
    if (OTP_BANK.matcher(text).find() && NUMBER.matcher(text).find()) return true;
    // Without card, account, balance or bank markers, a message that got past the first two checks
    // is rejected.
    if (!BANK_INFO.matcher(text).find() && !BANK.matcher(text).find() && !BALANCE.matcher(text).find()) return false;
    return AMOUNT.matcher(text).find() || BALANCE.matcher(text).find();
  }

  static String direction(String text) {
    boolean debitSign = DEBIT_SIGN.matcher(text).find();
    boolean creditSign = CREDIT_SIGN.matcher(text).find();
    // A lone sign decides. Only when both or neither sign appears do the keyword lists get
    // consulted.
    if (debitSign != creditSign) return debitSign ? "debit" : "credit";
    boolean debitWord = DEBIT_WORD.matcher(text).find();
    boolean creditWord = CREDIT_WORD.matcher(text).find();
    if (debitWord != creditWord) return debitWord ? "debit" : "credit";
    // Both debit and credit words present resolves to debit. With no words, two signs also give
    // debit, and no signs give null.
    if (debitWord) return "debit";
    if (debitSign) return "debit";
    return null;
  }

  static String moneyKind(String message, boolean trustedBank) {
    if (message == null) return null;
    String text = normalize(message);
    if (CODE.matcher(text).find()) return null;
    if (!NUMBER.matcher(text).find() || !AMOUNT.matcher(text).find()) return null;
    String kind = direction(text);
    if (kind == null) return null;
    boolean balance = BALANCE.matcher(text).find();
    boolean account = ACCOUNT.matcher(text).find();
    boolean promotion = PROMO.matcher(text).find();
    boolean marketplace = LINK.matcher(text).find() || RECEIPT.matcher(text).find();
    // Promotional, link or receipt texts pass only when they also show a balance.
    if (promotion || marketplace) return balance ? kind : null;
    if (trustedBank) return kind;
    // Untrusted senders need enough bank-like evidence to count as a transaction.
    int score = (balance ? 3 : 0) + 4 + (account ? 2 : 0) + (BANK.matcher(text).find() ? 2 : 0) + (text.contains("ریال") ? 1 : 0);
    // Rial alone cannot pass, because at least one of balance, account or bank must be present.
    return score >= 7 && (balance || account || BANK.matcher(text).find()) ? kind : null;
  }
}
