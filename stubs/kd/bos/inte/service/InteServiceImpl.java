// Stand-in for the host platform: the languages enabled for a run.
package kd.bos.inte.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.inte.api.EnabledLang;

public class InteServiceImpl {
    private static List<EnabledLang> enabledLangs = new ArrayList<>();

    public static void setEnabledLangs(List<EnabledLang> langs) {
        enabledLangs = langs;
    }

    public List<EnabledLang> getEnabledLang() {
        return new ArrayList<>(enabledLangs);
    }
}
