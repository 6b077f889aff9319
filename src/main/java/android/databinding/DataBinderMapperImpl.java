package android.databinding;

/**
 * The app-level mapper that DataBindingUtil creates: merges the mapper of this module and the
 * mappers it depends on.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {

    DataBinderMapperImpl() {
        addMapper(new com.brilevex.viewer.DataBinderMapperImpl());
    }
}
