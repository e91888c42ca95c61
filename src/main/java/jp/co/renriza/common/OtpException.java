package jp.co.renriza.common;

/**
 * OTP例外クラス
 */
public class OtpException extends Exception
{
    /**
     * コンストラクタ
     * @param message メッセージ
     * @param cause Throwable
     */
    public OtpException(String message, Throwable cause)
    {
        super(message, cause);
    }
    
    /**
     * コンストラクタ
     * @param message メッセージ
     */
    public OtpException(String message)
    {
        super(message);
    }
    
    /**
     * コンストラクタ
     * @param cause Throwable
     */
    public OtpException(Throwable cause)
    {
        // Throwable sets the message to cause.toString() when cause is non-null.
        super(cause);
    }
    
    /**
     * コンストラクタ
     */
    public OtpException()
    {
        // No message or cause. It is thrown where a condition, such as a null result, must reach
        // the same catch block as a failed call.
        super();
    }
}
