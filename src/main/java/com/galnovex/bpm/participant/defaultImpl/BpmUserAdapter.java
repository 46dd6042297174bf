/*
 * Turns a participant item whose details name users directly into a list of participants. It
 * collects the distinct detail ids, skipping details typed ORGLIMITBILLINFO, and looks them up
 * through the user service of the engine configuration. If that lookup returns nothing, users are
 * built from the details' own id, code and name instead. The resulting users are handed to the
 * inherited getResult.
 */
package com.galnovex.bpm.participant.defaultImpl;

import com.galnovex.bpm.core.entity.UserEntity;
import com.galnovex.bpm.core.impl.UserQueryParam;
import com.galnovex.bpm.engine.conf.BpmEngineConfiguration;
import com.galnovex.bpm.participant.Participant;
import com.galnovex.bpm.participant.ProcessParticipantDetail;
import com.galnovex.bpm.participant.ProcessParticipantItem;
import com.galnovex.bpm.participant.adapter.AbstractParticipantAdapter;
import com.galnovex.bpm.participant.context.ParticipantContext;

import java.util.ArrayList;
import java.util.List;

import org.activiti.engine.impl.context.Context;

public class BpmUserAdapter extends AbstractParticipantAdapter {


    @Override
    public List<Participant> find(ProcessParticipantItem processParticipantItem, ParticipantContext context){
        if(processParticipantItem == null) {
            throw new IllegalArgumentException("'processParticipantItem' can not be null");
        }
        
        ProcessParticipantDetail[] processParticipantDetails = processParticipantItem.getDetails();
        if(processParticipantDetails == null || processParticipantDetails.length == 0) {
            // An item with no details yields null rather than an empty list, so callers must
            // handle null.
            return null;
        }
        
        List<String> ids = new ArrayList<>(processParticipantDetails.length);
        // Keeps the first occurrence of each id in input order, and the type check ignores case.
        // For example, details a, a, b(orgLimitBillInfo) give the id list [a].
        for(int i = 0; i < processParticipantDetails.length; i++) {
            final String tempStr = processParticipantDetails[i].getId();
            if(!ids.contains(tempStr) && !"ORGLIMITBILLINFO".equalsIgnoreCase((String) processParticipantDetails[i].getOthers().get("type"))) {
                ids.add(tempStr);
            }
        }
        // Returns null when every detail was filtered out, so the user service is never queried
        // with an empty id list.
        if(ids.size() == 0) {
        	return null;
        }
        
        // The cast only succeeds when the engine is configured with a BpmEngineConfiguration.
        BpmEngineConfiguration bpmEngineConfiguration = (BpmEngineConfiguration)Context.getProcessEngineConfiguration();
        UserQueryParam userQueryParam = new UserQueryParam();
        userQueryParam.setIds(ids);
        List<UserEntity> userList = bpmEngineConfiguration.getUserService().query(userQueryParam);
        
        // This fallback loop does not skip repeated ids, so two details with id a produce two
        // entities. Only id, code and name are copied into each entity.
        if(userList == null || userList.size() == 0) {
            userList = new ArrayList<>();
            for(int i = 0; i < processParticipantDetails.length; i++) {
                if(!"ORGLIMITBILLINFO".equalsIgnoreCase((String) processParticipantDetails[i].getOthers().get("type"))) {
                    ProcessParticipantDetail temp = processParticipantDetails[i];
                    UserEntity userEntity = new UserEntity();
                    userEntity.setId(temp.getId());
                    userEntity.setCode(temp.getCode());
                    userEntity.setName(temp.getName());
                    userList.add(userEntity);
                }
            }
        }

        // toArray with a zero-length array lets the list allocate a correctly sized UserEntity
        // array.
        List<Participant> list = getResult(processParticipantItem, userList.toArray(new UserEntity[0]));
        return list;
    }
}
