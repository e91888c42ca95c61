/*
 * Wraps the biometric method entries read from biometricsinf. The list is inline and optional, so
 * with no biometricsmethodinf children the field stays null rather than holding an empty list, and
 * callers must check for null.
 */
package jp.co.renriza.bean.xmlresponse;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * 'biometricsinf'のXMLレスポンス情報を格納するクラス
 *
 */
@Root(name = "biometricsinf")
public class ResponseBiometricsInf {
    @ElementList(inline = true, name = "biometricsmethodinf", required = false)
    private List<ResponseBiometricsMethodInf> biometricsMethodInf;

    public List<ResponseBiometricsMethodInf> getBiometricsMethodInf() {
        return biometricsMethodInf;
    }

    public void setBiometricsMethodInf(
            List<ResponseBiometricsMethodInf> biometricsMethodInf) {
        this.biometricsMethodInf = biometricsMethodInf;
    }
}
