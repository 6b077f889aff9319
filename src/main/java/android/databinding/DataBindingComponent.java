package android.databinding;

/**
 * The binding component interface that the data binding build step generates. This module
 * declares no instance binding adapters, so it has no getters.
 */
public interface DataBindingComponent {
}
