// Stand-in of the host platform: a value per language.
package kd.bos.dataentity.entity;

public interface ILocaleValue<T> {
    T getLocaleValue();
}
