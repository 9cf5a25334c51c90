// Stand-in for the host platform: the callback of a closed form.
package kd.bos.form;

public class CloseCallBack {
}
