/*
 * Resolves the users who hold the configured posts. Distinct detail ids, excluding
 * ORGLIMITBILLINFO-typed details, are treated as post ids and passed to
 * QueryService.getUserByPost. The returned users are then converted by the inherited getResult.
 */
package com.galnovex.bpm.participant.defaultImpl;

import com.galnovex.bpm.core.entity.UserEntity;
import com.galnovex.bpm.participant.Participant;
import com.galnovex.bpm.participant.ProcessParticipantDetail;
import com.galnovex.bpm.participant.ProcessParticipantItem;
import com.galnovex.bpm.participant.adapter.AbstractParticipantAdapter;
import com.galnovex.bpm.participant.context.ParticipantContext;
import com.telbera.bpmplugin.engine.query.yycc.QueryService;

import java.util.ArrayList;
import java.util.List;

public class yyccBpmPostAdapter extends AbstractParticipantAdapter {


    @Override
    public List<Participant> find(ProcessParticipantItem processParticipantItem, ParticipantContext context){
        if(processParticipantItem == null) {
            throw new IllegalArgumentException("'processParticipantItem' can not be null");
        }

        ProcessParticipantDetail[] processParticipantDetails = processParticipantItem.getDetails();
        if(processParticipantDetails == null || processParticipantDetails.length == 0) {
            // An item without details yields null rather than an empty list.
            return null;
        }

        List<String> ids = new ArrayList<>(processParticipantDetails.length);
        // Ids keep first-seen order with duplicates dropped. Because there is no empty-list check
        // afterwards, an item whose details are all filtered out still reaches the query with no
        // ids.
        for(int i = 0; i < processParticipantDetails.length; i++) {
            final String tempStr = processParticipantDetails[i].getId();
            if(!ids.contains(tempStr) && !"ORGLIMITBILLINFO".equalsIgnoreCase((String) processParticipantDetails[i].getOthers().get("type"))) {
                ids.add(tempStr);
            }
        }

        String authority = "";
        // As in the role adapter, the second argument is null and the authority is an empty
        // string.
        List<UserEntity> userList = QueryService.getInstance().getUserByPost(ids, null, authority);

        List<Participant> list = getResult(processParticipantItem, userList.toArray(new UserEntity[0]));
        return list;
    }
}
