/*
 * Converts attachment values, held as UUIDs, to and from protobuf Message.Value. The media type is
 * kept with the type and shown by toString.
 */
package com.brinorio.schema;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.google.protobuf.ByteString;

/**
 * A file such as a photo or signature, held by the id it is uploaded and downloaded under.
 */
public class AttachmentType extends Primitive<UUID> {
    private final String mediaType;

    public AttachmentType(final String mediaType) {
        super(UUID.class);
        this.mediaType = mediaType;
    }

    public String getMediaType() {
        return mediaType;
    }

    @Override
    protected Message.Value toPbImplementation(final Object value) {
        // The UUID's bytes go into the attachment field, tagged with the ATTACHMENT value type.
        return Message.Value.newBuilder().setType(Message.Value.Type.ATTACHMENT)
                .setAttachment(ByteString.copyFrom(((UUID) value).getBytes())).build();
    }

    @Override
    protected Object fromPbImplementation(final Message.Value pb) {
        // A message without the attachment field gives null instead of a UUID.
        return pb.hasAttachment() ? UUID.from(pb.getAttachment().toByteArray()) : null;
    }

    @Override
    public String toString() {
        return "Attachment(" + mediaType + ")";
    }
}
