package app.core;

public final class ConfigurationException extends SdkException {
    /**
     * Never retryable; reported under the CONFIGURATION degradation reason.
     */
    public ConfigurationException(String str, Exception exc) {
        super(str, exc, false, DegradationReason.CONFIGURATION);
        str.getClass();
    }
}
