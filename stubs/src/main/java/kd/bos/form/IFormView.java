// Stand-in for the host platform: the form view a plug-in opens forms through.
package kd.bos.form;

@FunctionalInterface
public interface IFormView {
    /**
     * Opens the form of the entity formId on the row pkId.
     */
    void showForm(String formId, Object pkId);
}
