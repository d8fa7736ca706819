/*
 * Provides a service facade that registers external source systems and creates and maintains
 * account models built on them, reporting every outcome through a FahVLAServiceResult status and
 * message instead of thrown exceptions. registerVlaExternalSystem inserts a database-system row
 * and a scheme row in one new transaction, initialises the scheme's database, then registers
 * dimension columns. registerVlaAccount needs an already registered system key, and it builds a
 * structure model, an account model and optional filter rows in that order. The other methods
 * resolve an account key to an id array through FahVLAAccountServiceDao.queryVlaModelId and pass
 * its entries on to DAO or sync services. Most edit paths refuse enabled models, so edits must
 * come before enabling. The only shared state is the static logger and the dimension-column
 * service singleton.
 */
package kd.fi.v2.fah.vla.services;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.FahDB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.ai.v2.fah.service.enums.FahServiceResultStatusEnum;
import kd.bos.ext.fi.ai.v2.fah.vla.services.enums.FahVLAOperateTypeEnum;
import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahVLAExternalSystemInfo;
import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahVLAServiceResult;
import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahVlaBaseInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.fi.v2.fah.autogen.dtos.vla.FahDataBaseSystemDTOs;
import kd.fi.v2.fah.autogen.dtos.vla.FahVLASchemeDTOs;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.sys.FahBaseDaoImpl;
import kd.fi.v2.fah.drivers.connection.DatabaseTypeEnum;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.vla.services.models.FahVLASchemaModel;
import kd.fi.vla.fah.constant.enums.vla.VLARollbackType;
import kd.fi.vla.fah.dao.vla.FahVLAAccountServiceDao;
import kd.fi.vla.fah.dao.vla.FahVLAAccountcheckService;
import kd.fi.vla.fah.services.common.FahVLAServiceResultImpl;
import kd.fi.vla.fah.services.initial.FahRegDataBaseInitService;
import kd.fi.vla.fah.services.regdim.FahCheckAndRegCKTabDimColumnService;
import kd.fi.vla.fah.services.vla.FahVLAModelConfigService;
import kd.fi.vla.fah.services.vla.FahVLAModelDataSyncService;
import kd.fi.vla.fah.tasks.VLAInitialLoadingTask;

@SuppressWarnings({"unused"})
public class FahVLAAccountServiceImpl implements FahVLAAccountService {

    private static final Log logger = LogFactory.getLog(FahVLAAccountServiceImpl.class);
    // Shared singleton used only after the registration transaction has closed, to register
    // dimension columns for the source universal journal id.
    protected final static FahCheckAndRegCKTabDimColumnService checkAndRegCKTabDimColumnService = FahCheckAndRegCKTabDimColumnService.getInstance();

    @Override
    public FahVLAServiceResult registerVlaExternalSystem(FahVLAExternalSystemInfo externalSystemInfo) {
        // The system key is recorded on the result before validation, so a failed call still names
        // the system it was about, or null when no info was passed.
        FahVLAServiceResult result = new FahVLAServiceResult("registerVlaExternalSystem", externalSystemInfo!=null? externalSystemInfo.systemKey : null);
        if(externalSystemInfo == null || externalSystemInfo.dbRouterKey == null || externalSystemInfo.databaseType == null || externalSystemInfo.systemKey == null){
            result.completed(FahServiceResultStatusEnum.Failed).setMsg("Invalid Param: externalSystemInfo is null or dbRouterKey is null or databaseType is null or systemKey is null");
            return result;
        }
        // A non-zero id means a scheme was already created for this system key, so the call fails
        // and returns that existing id instead of inserting a duplicate.
        Long vlaSchemeId = FahVLAAccountcheckService.Get_VLAScheme_By_CreateSysKey(externalSystemInfo.systemKey);
        if(vlaSchemeId != null && vlaSchemeId != 0){
            result.completed(FahServiceResultStatusEnum.Failed).setMsg("externalSystemInfo is exists");
            result.schemeId = vlaSchemeId;
            return result;
        }
        vlaSchemeId = externalSystemInfo._schemaId;//这里调用方赋值schemaId，存储到table
        long currentUserId = RequestContext.get().getCurrUserId();
        java.util.Date currentTime = new java.util.Date(System.currentTimeMillis());
        // A return of 0 is treated as no database-system row for this router key; any other value
        // is reused, and then no new database-system DTO is built.
        long vlaDBSysId = FahVLAAccountcheckService.queryBaseDataSysId(externalSystemInfo.dbRouterKey);
        FahDataBaseSystemDTOs dataBaseSystemDTOs = null;
        if( vlaDBSysId == 0){
            // A new database-system id is the caller's schema id when given, otherwise a freshly
            // generated id for the table.
            vlaDBSysId = vlaSchemeId == null? FahDB.genLongId("t_fah_databasesystem") : vlaSchemeId;
            dataBaseSystemDTOs =  create_DataBaseSystemDTOs(vlaDBSysId,currentUserId,currentTime,externalSystemInfo);
        }
        // With no caller id, a new database-system row gives its id to the scheme as well (for
        // example both rows get 9001); a reused row keeps its id and the scheme gets a new one.
        if(vlaSchemeId == null){
            vlaSchemeId = dataBaseSystemDTOs != null ? vlaDBSysId : FahDB.genLongId("t_fah_vla_scheme");
        }
        FahVLASchemeDTOs vlaSchemeDTOs = create_VLASchemeDTOs(vlaDBSysId,vlaSchemeId,currentTime,externalSystemInfo);
        // Read before the transaction because the dimension registration after the commit needs
        // it; it always comes from the default universal journal scheme id set in
        // create_VLASchemeDTOs.
        long srcUJDBId = vlaSchemeDTOs.getSrcUJDBId();
        int insertCnt = 0;
        try {
            // requiresNew runs both inserts and the database initialisation in their own
            // transaction, so they commit or roll back together, apart from any transaction the
            // caller holds.
            try(TXHandle tx = TX.requiresNew()){
                int totalCnt = 0;
                try{
                    // totalCnt adds up the success counts of both inserts but is not used
                    // afterwards.
                    int[] insertResult = FahBaseDaoImpl.doInsertEx(dataBaseSystemDTOs);
                    totalCnt = totalCnt + FahBaseDaoImpl.parseSuccessCntEx(insertResult);
                    insertResult = FahBaseDaoImpl.doInsertEx(vlaSchemeDTOs);
                    totalCnt = totalCnt + FahBaseDaoImpl.parseSuccessCntEx(insertResult);
                    FahRegDataBaseInitService.getInstance().init_VLA_DataBase(vlaSchemeId, true);
                } catch (Exception e) {
                    // The transaction is marked for rollback before the exception is rethrown, so
                    // a failed insert or init leaves no partial rows; the outer catch then turns
                    // the exception into a Failed result.
                    tx.markRollback();
                    logger.error(e.getLocalizedMessage(), e);
                    throw e;
                }
            }
            // Runs after the transaction has committed, so if this step throws, the result is
            // Failed but the inserted rows stay.
            checkAndRegCKTabDimColumnService.batchCheckAndRegCKTabDimColumns(srcUJDBId, Collections.singletonList(ObjectConverterFactory.getLong(srcUJDBId)));
            result.completed(FahServiceResultStatusEnum.Success);
        } catch (Exception e) {
            // Every exception, including ones rethrown from the transaction block, ends here, so
            // callers always get a result object and never an exception.
            logger.error(e.getMessage(),e);
            result.completed(FahServiceResultStatusEnum.Failed).setMsg(e.getMessage());
        }
        return result;
    }

    // Builds a one-row DTO with explicit keys, because auto primary keys are off, so the id chosen
    // by the caller becomes the stored id and the master id.
    protected  FahDataBaseSystemDTOs  create_DataBaseSystemDTOs(long baseDataSysId,long currentUserId,final Date currentTime,
                                                                FahVLAExternalSystemInfo externalSystemInfo){
        FahDataBaseSystemDTOs dataBaseSystemDTOs = new FahDataBaseSystemDTOs(1);

        dataBaseSystemDTOs.setAutoPKFunction(Boolean.FALSE);
        dataBaseSystemDTOs.setId(baseDataSysId);
        dataBaseSystemDTOs.setMasterId(baseDataSysId);
        dataBaseSystemDTOs.setNumber(externalSystemInfo.systemKey);
        dataBaseSystemDTOs.setName(externalSystemInfo.description);
        dataBaseSystemDTOs.setStatus("C");
        dataBaseSystemDTOs.setCreatorid(currentUserId);
        dataBaseSystemDTOs.setModifierId(currentUserId);
        dataBaseSystemDTOs.setEnable("1");
        dataBaseSystemDTOs.setCreateTime(currentTime);
        dataBaseSystemDTOs.setModifytime(currentTime);
        // Host and port stay empty; the connection is identified by the router key set on the next
        // line.
        dataBaseSystemDTOs.setDBIp("");
        dataBaseSystemDTOs.setDBPort("");
        dataBaseSystemDTOs.setDBRouteKey(externalSystemInfo.dbRouterKey);
        // Maps the caller's database type index to the stored type code through DatabaseTypeEnum.
        dataBaseSystemDTOs.setDBType(DatabaseTypeEnum.parseFromDBTypeIndex(externalSystemInfo.databaseType.getValue()).getDbTypeCode());
        dataBaseSystemDTOs.setIsExternalSystem("1");
        dataBaseSystemDTOs.setRegSeq(1);
        dataBaseSystemDTOs.setEnableUJSync("0");
        return  dataBaseSystemDTOs;
    }

    // Builds the one-row scheme DTO with the given scheme id as its explicit key; unlike the
    // database-system DTO it sets no creator or modifier.
    protected  FahVLASchemeDTOs create_VLASchemeDTOs ( long baseDataSysId,long  vlaSchemeId,final Date currentTime,
                                                        FahVLAExternalSystemInfo externalSystemInfo){
        FahVLASchemeDTOs vlaSchemeDTOs= new FahVLASchemeDTOs(1);
        vlaSchemeDTOs.setAutoPKFunction(Boolean.FALSE);
        vlaSchemeDTOs.setId(vlaSchemeId);
        vlaSchemeDTOs.setNumber(externalSystemInfo.systemKey);
        vlaSchemeDTOs.setName(externalSystemInfo.description);
        vlaSchemeDTOs.setStatus("C");
        vlaSchemeDTOs.setEnable("1");
        vlaSchemeDTOs.setCreateTime(currentTime);
        vlaSchemeDTOs.setModifytime(currentTime);
        vlaSchemeDTOs.setIsExternalSystem("1");
        vlaSchemeDTOs.setTabSupportOper(externalSystemInfo.supportTableOperate);
        vlaSchemeDTOs.setCreateSrcSys(externalSystemInfo.systemKey);
        vlaSchemeDTOs.setVLASupportEmptyFilter("1");
        // The source universal journal db is always the configured default scheme id, whatever
        // system is being registered.
        vlaSchemeDTOs.setSrcUJDBId(FAHCommonConstant.getDefault_Universal_Journal_SchemeId());
        // Links the scheme to the database-system row, which is either newly created or found by
        // router key.
        vlaSchemeDTOs.setVLAOutputDBId(baseDataSysId);
        return vlaSchemeDTOs;
    }


    @Override
    public FahVLAServiceResult registerVlaAccount(String sourceSysKey, FahVlaBaseInfo vlaInfo, List<String> tableFields, QFilter[] qFilters) {
        FahVLAServiceResult result = new FahVLAServiceResult();
        result.invokeServiceName = "registerVlaAccount";
        // tableFields is dereferenced here, so callers must pass a non-null list; an empty list is
        // rejected along with blank keys.
        if(StringUtils.isBlank(sourceSysKey) || vlaInfo ==null || vlaInfo.vlaNumber == null || tableFields.isEmpty()){
            String errorMeassage =ResManager.loadKDString("传入的分户账基本信息或者维度信息存在为空，无法创建分户账。", "FahVLAAccountServiceImpl_2", "fi-ai-mservice");
            result.completed(FahServiceResultStatusEnum.Failed).setMsg(errorMeassage);
            return result;
        }
        // Account numbers must be unique across models, so an existing number stops creation
        // before anything is written.
        if(FahVLAAccountcheckService.checkVlaModelDupplicate(vlaInfo.vlaNumber)){
            String errorMeassage =ResManager.loadKDString("传入的分户账标识已经存在，无法继续创建分户账。", "FahVLAAccountServiceImpl_3", "fi-ai-mservice");
            result.completed(FahServiceResultStatusEnum.Failed).setMsg(errorMeassage);
            return result;
        }
        // The source system must already be registered, normally through
        // registerVlaExternalSystem, because its model supplies the structure and the scheme id
        // returned below.
        FahVLASchemaModel systemInfo = FahVLAAccountServiceDao.queryVLASysService(sourceSysKey);
        if(systemInfo == null){
            String errorMeassage =ResManager.loadKDString("传入的分户账来源体系标识不存在对应的分户账体系，请先创建分户账体系：", "FahVLAAccountServiceImpl_4", "fi-ai-mservice");
            result.completed(FahServiceResultStatusEnum.Failed).setMsg(errorMeassage + sourceSysKey);
            return result;
        }
        // The creation steps run in order: structure model, then account model that references it,
        // then filters that reference both. A 0 id signals failure, and the method returns at once
        // without undoing rows written by earlier steps.
        long strucModelId = FahVLAAccountServiceDao.createStrucModelConfig(vlaInfo, tableFields,systemInfo);
        if(strucModelId ==0L ){
            String errorMeassage =ResManager.loadKDString("创建分户账数据结构模型失败。", "FahVLAAccountServiceImpl_5", "fi-ai-mservice");
            result.completed(FahServiceResultStatusEnum.Failed).setMsg(errorMeassage);
            return result;
        }
        long vlaModelId = FahVLAAccountServiceDao.createVlaModel(vlaInfo, systemInfo, strucModelId);
        if(vlaModelId ==0L ){
            String errorMeassage =ResManager.loadKDString("创建分户账数据模型信息失败。", "FahVLAAccountServiceImpl_6", "fi-ai-mservice");
            result.completed(FahServiceResultStatusEnum.Failed).setMsg(errorMeassage);
            return result;
        }
        if(qFilters != null){
            try{
                // The final false matches appendMode true in modifyVlaDataFilter, so the filters
                // are added to a new model rather than replacing existing ones.
                boolean createResult = FahVLAAccountServiceDao.createVlaModelFilterEntryData(vlaModelId, strucModelId, qFilters,false);
                if(!createResult){
                    String errorMeassage =ResManager.loadKDString("创建分户账数据过滤条件信息失败。", "FahVLAAccountServiceImpl_7", "fi-ai-mservice");
                    result.completed(FahServiceResultStatusEnum.Failed).setMsg(errorMeassage);
                    return result;
                }
            }catch(Exception e){
                // Exceptions are reported as the full stack-trace text in the message instead of
                // being rethrown.
                result.completed(FahServiceResultStatusEnum.Failed).setMsg(ExceptionUtils.getExceptionStackTraceMessage(e));
                return result;
            }
        }
        result.completed(FahServiceResultStatusEnum.Success);
        result.vlaAccountId = vlaModelId;
        result.vlaAccountKey = vlaInfo.vlaNumber;
        // The scheme id returned is that of the source system's universal journal model, not the
        // new account model's id.
        result.schemeId = systemInfo.getSrcUJModel().getId();
        return result;
    }

    @Override
    public FahVLAServiceResult modifyVlaAccountBaseInfo(String vlaAcctKey, FahVlaBaseInfo vlaInfo) {
        FahVLAServiceResult result = new FahVLAServiceResult();
        result.invokeServiceName = "modifyVlaAccountBaseInfo";
        if(StringUtils.isBlank(vlaAcctKey) || vlaInfo == null){
            String errorMeassage =ResManager.loadKDString("传入的分户账编码标识或者分户账基本信息为空，无法修改分户账基本信息。", "FahVLAAccountServiceImpl_8", "fi-ai-mservice");
            result.completed(FahServiceResultStatusEnum.Failed).setMsg(errorMeassage);
            return result;
        }
        // The key resolves to an id array: index 0 is the account model id, and index 1 is the
        // structure model id, passed in the same order registerVlaAccount uses; an empty array
        // means no model has this key.
        long[] ids = FahVLAAccountServiceDao.queryVlaModelId(vlaAcctKey);
        if(ids.length <1){
            setErrorMessage_vla_notexist(result, vlaAcctKey);
            return result;
        }
        // Base info can only be changed while the model is disabled; an enabled model is rejected
        // with the key appended to the message.
        if(FahVLAAccountcheckService.queryVlaModelEnable(vlaAcctKey)){
            setErrorMessage_vla_isenable(result, vlaAcctKey);
            return result;
        }
        boolean  updateVlaModel = FahVLAAccountServiceDao.updateVlaModel(vlaInfo, ids[0]);
        if(updateVlaModel){
            result.completed(FahServiceResultStatusEnum.Success);
        }else{
            String errorMeassage =ResManager.loadKDString("修改分户账基本信息失败。", "FahVLAAccountServiceImpl_12", "fi-ai-mservice");
            result.completed(FahServiceResultStatusEnum.Failed).setMsg(errorMeassage);
        }
        return result;
    }

    // Shared failure helpers: each loads a localised text, appends the account key and marks the
    // result Failed, so callers only need to return afterwards.
    protected void setErrorMessage_vla_notexist(FahVLAServiceResult result, String vlaAcctKey) {
        String errorMeassage =ResManager.loadKDString("传入的分户账编码标识对应的分户账模型不存在:", "FahVLAAccountServiceImpl_9", "fi-ai-mservice");
        result.completed(FahServiceResultStatusEnum.Failed).setMsg(errorMeassage+vlaAcctKey);
    }

    protected void setErrorMessage_vla_isenable(FahVLAServiceResult result, String vlaAcctKey) {
        String errorMeassage =ResManager.loadKDString("传入的分户账编码标识对应的分户账模型已经启用:", "FahVLAAccountServiceImpl_10", "fi-ai-mservice");
        result.completed(FahServiceResultStatusEnum.Failed).setMsg(errorMeassage+vlaAcctKey);
    }

    protected void setErrorMessage_vla_disable(FahVLAServiceResult result, String vlaAcctKey) {
        String errorMeassage =ResManager.loadKDString("传入的分户账编码标识对应的分户账模型已经禁用:", "FahVLAAccountServiceImpl_11", "fi-ai-mservice");
        result.completed(FahServiceResultStatusEnum.Failed).setMsg(errorMeassage+vlaAcctKey);
    }

    @Override
    public FahVLAServiceResult modifyVlaDataFilter(String vlaAcctKey, QFilter[] qFilters, boolean appendMode) {
        FahVLAServiceResult result = new FahVLAServiceResult();
        result.invokeServiceName ="modifyVlaDataFilter";
        // Unlike modifyVlaAccountBaseInfo, the key is not checked for blank first; a key that
        // matches nothing gives the not-exist error.
        long[] ids = FahVLAAccountServiceDao.queryVlaModelId(vlaAcctKey);
        if(ids.length <1){
            setErrorMessage_vla_notexist(result, vlaAcctKey);
            return result;
        }
        if(FahVLAAccountcheckService.queryVlaModelEnable(vlaAcctKey)){
            setErrorMessage_vla_isenable(result, vlaAcctKey);
            return result;
        }
        // A null filter array changes nothing and still reports Success with the model id.
        if(qFilters != null){
            try{
                // The replace flag is the inverse of appendMode: appendMode false clears the
                // existing filter rows before writing the new ones, and true adds to them.
                boolean createResult = FahVLAAccountServiceDao.createVlaModelFilterEntryData(ids[0], ids[1], qFilters,!appendMode );
                if(!createResult){
                    String errorMeassage =ResManager.loadKDString("创建分户账数据过滤条件信息失败。", "FahVLAAccountServiceImpl_7", "fi-ai-mservice");
                    result.completed(FahServiceResultStatusEnum.Failed).setMsg(errorMeassage);
                    return result;
                }
            }catch(Exception e){
                result.completed(FahServiceResultStatusEnum.Failed).setMsg(ExceptionUtils.getExceptionStackTraceMessage(e));
                return result;
            }
        }
        result.completed(FahServiceResultStatusEnum.Success);
        result.vlaAccountId = ids[0];
        return result;
    }

    @Override
    public FahVLAServiceResult modifyVlaTableFields(String vlaAcctKey, List<String> tableFields, int tableFieldsModifyType) {
        FahVLAServiceResult result = new FahVLAServiceResult();
        result.invokeServiceName ="modifyVlaTableFields";
        long[] ids = FahVLAAccountServiceDao.queryVlaModelId(vlaAcctKey);
        if(ids.length <1){
            setErrorMessage_vla_notexist(result, vlaAcctKey);
            return result;
        }
        if(FahVLAAccountcheckService.queryVlaModelEnable(vlaAcctKey)){
            setErrorMessage_vla_isenable(result, vlaAcctKey);
            return result;
        }
        // tableFieldsModifyType selects the flag set: 0 sets only the first flag and 1 only the
        // second; any other value, for example 2, passes false for both.
        boolean updateResult = FahVLAAccountServiceDao.updateStrucDimEntryData(ids[0], ids[1], ids[2], tableFields, tableFieldsModifyType == 0, tableFieldsModifyType== 1);
        if(updateResult){
            result.completed(FahServiceResultStatusEnum.Success);
        }else{
            String errorMeassage =ResManager.loadKDString("更新分户账维度信息失败。", "FahVLAAccountServiceImpl_13", "fi-ai-mservice");
            result.completed(FahServiceResultStatusEnum.Failed).setMsg(errorMeassage);
        }
        return result;
    }


    @Override
    public FahVLAServiceResult updateVlaAccountStatus(String vlaAcctKey,boolean activeAccount) {
        FahVLAServiceResult result = new FahVLAServiceResult();
        result.invokeServiceName ="updateVlaAccountStatus";
        long[] ids = FahVLAAccountServiceDao.queryVlaModelId(vlaAcctKey);
        if(ids.length <1){
            setErrorMessage_vla_notexist(result, vlaAcctKey);
            return result;
        }
        // Enabling an enabled model and disabling a disabled one are both rejected, so only a real
        // state change reaches the DAO; the enable state is queried separately for each check.
        if( FahVLAAccountcheckService.queryVlaModelEnable(vlaAcctKey) && activeAccount){
            setErrorMessage_vla_isenable(result, vlaAcctKey);
            return result;
        }
        if( (!FahVLAAccountcheckService.queryVlaModelEnable(vlaAcctKey)) && (!activeAccount) ){
            setErrorMessage_vla_disable(result, vlaAcctKey);
            return result;
        }
        // The DAO returns an error text, and a blank text means success, so the string decides the
        // result status.
        String errorMessage = activeAccount ?
                FahVLAAccountServiceDao.setVlaModelEnableStatus(ids[0], ids[1]):
                FahVLAAccountServiceDao.setVlaModelDisableStatus(ids[0], ids[1]) ;
        if(StringUtils.isNotBlank(errorMessage)){
            result.completed(FahServiceResultStatusEnum.Failed).setMsg(errorMessage);
        }else{
            result.completed(FahServiceResultStatusEnum.Success);
        }
        return result;
    }

    @Override
    public FahVLAServiceResult doVlaInitialSync(String vlaAcctKey) {
        FahVLAServiceResult result = new FahVLAServiceResult();
        result.invokeServiceName ="doVlaInitialSync";
        long[] ids = FahVLAAccountServiceDao.queryVlaModelId(vlaAcctKey);
        if(ids.length <1){
            setErrorMessage_vla_notexist(result, vlaAcctKey);
            return result;
        }
        // The initial load always flushes all existing data first and runs synchronously through
        // call() on the calling thread; unlike the edit methods, it does not check the enable
        // state.
        VLAInitialLoadingTask initialDataSyncTask = new VLAInitialLoadingTask(ids[0], VLARollbackType.Flush_All_Data, Boolean.TRUE);
        try {
            FahVLAServiceResultImpl taskResult = initialDataSyncTask.call();
            // The task's message is copied even on success, and its error flag alone decides
            // whether the result is Failed or Success.
            result.completed(taskResult.isHasError()?FahServiceResultStatusEnum.Failed:FahServiceResultStatusEnum.Success).setMsg(taskResult.getMessage());
        } catch (Exception e) {
            result.completed(FahServiceResultStatusEnum.Failed).setMsg(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

    @Override
    public FahVLAServiceResult manageVlaAccount(String vlaAcctKey, FahVLAOperateTypeEnum operateCode) {
        FahVLAServiceResult result = new FahVLAServiceResult();
        result.invokeServiceName ="manageVlaAccount";
        long[] ids = FahVLAAccountServiceDao.queryVlaModelId(vlaAcctKey);
        if(ids.length <1){
            setErrorMessage_vla_notexist(result, vlaAcctKey);
            return result;
        }
        String errorMessage = null;
        // Each operation is turned into an error string: DAO methods return one directly, and
        // boolean service results map false to a fixed message. An operation code with no case
        // leaves the string null and so reports Success without doing anything.
        switch (operateCode){
            case VLA_Drop_Account:
                errorMessage = FahVLAAccountServiceDao.deleteVlaModel(ids[0], ids[1]);
                break;
            case VLA_Drop_Table:
                // Dropping the table uses the third id from the lookup array, while deleting the
                // account uses the model and structure ids.
                errorMessage = FahVLAAccountServiceDao.dropVlaTable(ids[0], ids[2]);
                break;
            case VLA_Create_Table:
                errorMessage =FahVLAModelConfigService.getInstance().createVLAModelTable(ids[0], Boolean.TRUE)?
                                null:"createVLAModelTable failed";
                break;
            case VLA_Clean_Table_Data:
                // Cleaning data and resetting sync status both go through rollbackVlaModel; they
                // differ only in the rollback type, Flush_All_Data or ReCreate_Table.
                errorMessage = FahVLAModelDataSyncService.getInstance().rollbackVlaModel(ids[0], VLARollbackType.Flush_All_Data)?
                                null : "cleanVlaTable failed";
                break;
            case VLA_Reset_Sync_Status:
                errorMessage = FahVLAModelDataSyncService.getInstance().rollbackVlaModel(ids[0], VLARollbackType.ReCreate_Table) ?
                                null : "resetSyncStatus failed";
                break;
            default:
                break;
        }
        if(StringUtils.isNotBlank(errorMessage)){
            result.completed(FahServiceResultStatusEnum.Failed).setMsg(errorMessage);
        }else{
            result.completed(FahServiceResultStatusEnum.Success);
        }
        return result;
    }
}
