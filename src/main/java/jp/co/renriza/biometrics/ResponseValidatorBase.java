package jp.co.renriza.biometrics;

/**
 * Base of the static XML response checks (ResponseValidator).
 */
public abstract class ResponseValidatorBase {
}
