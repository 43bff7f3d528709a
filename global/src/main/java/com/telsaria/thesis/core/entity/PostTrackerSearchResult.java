/*
 * Holds the result of looking up one postal item: its item id, a received value, sender and
 * recipient strings, and the list of PostTrackerOperation entries. Like PostTrackerOperation, it
 * is a metadata entity that is not persisted. The four string setters raise propertyChanged only
 * when the value actually changes. toString builds a multi-line summary with only the operation
 * count and the first operation, not the whole list.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import java.util.List;

import javax.persistence.OneToMany;

import org.apache.commons.collections4.CollectionUtils;

@SystemLevel
@MetaClass(name = "ts$PostTrackerSearchResult")
public class PostTrackerSearchResult extends AbstractNotPersistentEntity implements CubaEnhanced {

    @MetaProperty
    protected String itemId;

    @MetaProperty
    protected String received;

    @MetaProperty
    protected String sender;

    @MetaProperty
    protected String recipient;

    /**
     * The list order decides which entry toString prints as the first operation.
     */
    @OneToMany
    protected List<PostTrackerOperation> postTrackerOperations;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        String __prevValue = getItemId();
        this.itemId = itemId;
        String __newValue = getItemId();
        if (!InstanceUtils.propertyValueEquals(__prevValue, __newValue)) {
            propertyChanged("itemId", __prevValue, __newValue);
        }
    }

    public String getReceived() {
        return received;
    }

    public void setReceived(String received) {
        String __prevValue = getReceived();
        this.received = received;
        String __newValue = getReceived();
        if (!InstanceUtils.propertyValueEquals(__prevValue, __newValue)) {
            propertyChanged("received", __prevValue, __newValue);
        }
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        String __prevValue = getSender();
        this.sender = sender;
        String __newValue = getSender();
        if (!InstanceUtils.propertyValueEquals(__prevValue, __newValue)) {
            propertyChanged("sender", __prevValue, __newValue);
        }
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        String __prevValue = getRecipient();
        this.recipient = recipient;
        String __newValue = getRecipient();
        if (!InstanceUtils.propertyValueEquals(__prevValue, __newValue)) {
            propertyChanged("recipient", __prevValue, __newValue);
        }
    }

    public List<PostTrackerOperation> getPostTrackerOperations() {
        return postTrackerOperations;
    }

    /**
     * Assigns the list directly, with no before/after comparison and no propertyChanged call for
     * this property.
     */
    public void setPostTrackerOperations(List<PostTrackerOperation> postTrackerOperations) {
        this.postTrackerOperations = postTrackerOperations;
    }

    @Override
    public String toString() {
        // A null list adds nothing here. An empty list adds only ", postTrackerOperations:size=0".
        // A list of three adds size=3 and then, on a new line, the first operation's own toString.
        StringBuilder operations = new StringBuilder();
        if(this.postTrackerOperations != null) {
            operations.append(", postTrackerOperations:size=").append(this.postTrackerOperations.size());
        }
        // Runs only for a non-null, non-empty list, so get(0) never hits an empty list.
        if(CollectionUtils.isNotEmpty(this.postTrackerOperations)) {
            operations.append("\nFirst operation : ").append(this.postTrackerOperations.get(0));
        }

        // After the item id, each field starts on its own line, and the operations part is placed
        // before the closing brace.
        return "PostTrackerSearchResult{" +
                "itemId='" + itemId + '\'' +
                "\n, received='" + received + '\'' +
                "\n, sender='" + sender + '\'' +
                "\n, recipient='" + recipient + '\'' +
                "\n" +
                operations +
                "\n}";
    }
}
