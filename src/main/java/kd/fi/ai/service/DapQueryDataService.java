/*
 * Queries the links between source bills and vouchers in both directions: from bill ids to voucher
 * id sets, and from voucher ids to source bill ids grouped by bill name. Other methods return the
 * links as a BillToVchRelationDto, filtered by voucher ids, bill type or bill ids. The
 * cross-tenant variants return loosely typed maps, and the batch lookup by voucher ids declares
 * IOException.
 */
package kd.fi.ai.service;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;

/**
 * 单据与凭证关联关系查询服务
 */
public interface DapQueryDataService {

    Set<String> getCanBuildVoucherBillNames();

    Map<Long, Set<Long>> getVoucherInfofromBill(String billName, Collection<Long> ids);

    Map<String, Set<Long>> getSourceBillInfoByVchId(Long vchId);

    Map<String, Set<Long>> getSourceBillInfoByVchIdSet(Collection<Long> vchIds);

    BillToVchRelationDto getBillToVchRelationDtoByVchIDSet(Collection<Long> voucherIds);

    BillToVchRelationDto getBillToVchReDtoByBillTypeVchIDSet(String billType, Collection<Long> voucherIds);

    BillToVchRelationDto getBillToVchReDtoByBillTypeAndIds(String billType, Collection<Long> billIds);

    Map<String, Object> getVoucherInfofromBillCrossTenant(String billName, Set<Long> ids);

    Map<String, Object> getSourceBillInfoByVchIdCrossTenant(Long vchId);

    Map<String, Object> batchGetSourceBillInfoByVchId(Set<Long> vchIds) throws IOException;
}
