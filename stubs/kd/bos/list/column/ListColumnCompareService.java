// Stand-in of the host platform: the service behind a list column kind.
package kd.bos.list.column;

import kd.bos.form.FormShowParameter;
import kd.bos.list.service.ListFormShowParameterIn;
import kd.bos.list.service.PackageDataServiceIn;
import kd.bos.list.service.PackageDataServiceResults;
import kd.bos.orm.query.QFilter;

public interface ListColumnCompareService {
    ListColumnCompares getListColumnCompares(ListColumnMeta listColumnMeta);

    default ListColumnCompares getSchemeFilterColumnCompares(ListColumnMeta listColumnMeta) {
        return getListColumnCompares(listColumnMeta);
    }

    QFilter search(ComboSearchValue searchValue);

    PackageDataServiceResults packageData(PackageDataServiceIn packageDataServiceIn);

    FormShowParameter getFormShowParameter(ListFormShowParameterIn listFormShowParameterIn);
}
