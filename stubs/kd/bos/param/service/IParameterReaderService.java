// Stand-in for the platform's parameter reader service.
package kd.bos.param.service;

import kd.bos.dataentity.entity.DynamicObject;

public interface IParameterReaderService {
    DynamicObject getBillParameter(String formId);
}
