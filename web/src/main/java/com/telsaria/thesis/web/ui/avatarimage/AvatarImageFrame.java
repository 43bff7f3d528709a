/*
 * Extends the embedded image frame so an uploaded image can also produce an avatar and a mobile
 * avatar, each kept in an item property named through the setters. Each upload passes through
 * cropImage in preSaveFile. On commit, the derived files are built from the new file descriptor.
 * Either every configured one succeeds and the three properties are written together, or every
 * file made so far is discarded and the frame goes back to the item's current image. When neither
 * property name is set, the parent's commit runs unchanged.
 */
package com.telsaria.thesis.web.ui.avatarimage;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.thesis.web.ui.common.avatar.AvatarTools;
import com.telsaria.thesis.web.ui.embeddedimage.EmbeddedImageFrame;

import java.util.UUID;

import javax.inject.Inject;

public class AvatarImageFrame extends EmbeddedImageFrame {

    /**
     * Item property names for the two derived images; a null name means that variant is neither
     * created nor cleaned.
     */
    protected String avatarProperty;
    protected String mobileAvatarProperty;

    @Inject
    protected AvatarTools avatarTools;

    public void setAvatarProperty(String avatarProperty) {
        this.avatarProperty = avatarProperty;
    }

    public void setMobileAvatarProperty(String mobileAvatarProperty) {
        this.mobileAvatarProperty = mobileAvatarProperty;
    }

    @Override
    protected String getDefaultEmbeddedSource() {
        return avatarTools.getDefaultAvatarBigUrl();
    }

    @Override
    protected UUID preSaveFile(UUID fileId, String fileName) {
        // The id returned by cropImage replaces the uploaded file's id for the rest of the save.
        return photoTools.cropImage(fileId, fileName);
    }

    @Override
    protected void cleanImagesProperty() {
        super.cleanImagesProperty();
        cleanImage(avatarProperty);
        cleanImage(mobileAvatarProperty);
    }

    @Override
    protected boolean commitNewImage() {
        if (avatarProperty == null && mobileAvatarProperty == null) {
            return super.commitNewImage();
        } else {
            FileDescriptor avatar = avatarProperty != null ? createAvatar(fileDescriptor) : null;
            FileDescriptor mobileAvatar = mobileAvatarProperty != null ? createMobileAvatar(fileDescriptor) : null;

            // A null result for a configured property counts as failure; for example, if the
            // avatar is created but the configured mobile avatar comes back null, the avatar is
            // removed as well.
            if (avatarProperty != null && avatar == null || mobileAvatarProperty != null && mobileAvatar == null) {
                fileStorageTools.removeFile(fileDescriptor);
                removeFile(fileDescriptor);
                if (avatar != null) {
                    fileStorageTools.removeFile(avatar);
                    removeFile(avatar);
                }
                if (mobileAvatar != null) {
                    fileStorageTools.removeFile(mobileAvatar);
                    removeFile(mobileAvatar);
                }
                // Reverts to the image the item still holds, because the new file and its
                // derivatives were just removed.
                fileDescriptor = (FileDescriptor) item.getValueEx(imageProperty);
                refreshEmbedded(fileDescriptor);
                return false;
            } else {
                // Old files are removed before the new ones are committed and assigned.
                cleanImagesProperty();
                avatar = commitFile(avatar);
                mobileAvatar = commitFile(mobileAvatar);
                item.setValueEx(imageProperty, fileDescriptor);
                item.setValueEx(avatarProperty, avatar);
                item.setValueEx(mobileAvatarProperty, mobileAvatar);
                return true;
            }

        }
    }

    protected FileDescriptor createAvatar(FileDescriptor fileDescriptor) {
        return photoTools.createAvatar(fileDescriptor);
    }

    protected FileDescriptor createMobileAvatar(FileDescriptor fileDescriptor) {
        return photoTools.createMobileAvatar(fileDescriptor);
    }

    /**
     * Does nothing for a null property name; otherwise it removes the stored file, clears the
     * property, and only then calls removeFile on the old descriptor.
     */
    protected void cleanImage(String property) {
        if (property != null) {
            FileDescriptor oldAvatarProperty = (FileDescriptor) item.getValueEx(property);
            if (oldAvatarProperty != null) {
                fileStorageTools.removeFile(oldAvatarProperty);
            }
            item.setValueEx(property, null);
            if (oldAvatarProperty != null) {
                removeFile(oldAvatarProperty);
            }
        }
    }
}
