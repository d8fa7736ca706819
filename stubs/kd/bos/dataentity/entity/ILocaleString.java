// Stand-in of the host platform: a text per language.
package kd.bos.dataentity.entity;

public interface ILocaleString extends ILocaleValue<String> {
}
