// Stand-in for the platform's parameter reader service: the bill parameters ParameterReader reads.
package kd.bos.param.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.param.ParameterReader;
import kd.bos.param.service.IParameterReaderService;

public class ParameterReaderServiceImpl implements IParameterReaderService {

    @Override
    public DynamicObject getBillParameter(String formId) {
        return ParameterReader.getBillParameter(formId);
    }
}
