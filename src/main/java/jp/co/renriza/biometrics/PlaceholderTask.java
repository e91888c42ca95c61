/*
 * Declares an empty public class with no fields or methods.
 */
package jp.co.renriza.biometrics;

public class PlaceholderTask {
}
