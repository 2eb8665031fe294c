// Stand-in for the host platform: the kind of design a metadata reader reads.
package kd.bos.metadata.form;

public class DesignFormMeta {
}
