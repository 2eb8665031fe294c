// Stand-in for the host platform: the enabled languages.
package kd.bos.servicehelper.inte;

import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;

public final class InteServiceHelper {
    private InteServiceHelper() {
    }

    public static List<EnabledLang> getEnabledLang() {
        return new InteServiceImpl().getEnabledLang();
    }
}
