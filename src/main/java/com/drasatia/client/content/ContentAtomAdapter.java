package com.drasatia.client.content;

import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.Content;

import org.apache.abdera.model.Entry;
import org.apache.commons.lang.Validate;

/**
 * Adapter class that translates from {@link Entry} based {@link Resource}s to
 * {@link Content} based {@link Resource}s. Makes it easier for clients to deal
 * with proper {@link Content} representations instead of messing with the Atom
 * entry.
 */
public final class ContentAtomAdapter implements Resource {
	private final Resource mResource;

	private final ClientContentConverter mClientContentConverter;

	private Content mContent;

	public ContentAtomAdapter(final Resource pResource,
			final ClientContentConverter pClientContentConverter) {
		super();
		Validate.notNull(pResource, "Resource may not be null");
		Validate.notNull(pClientContentConverter,
				"ClientContentConverter may not be null");
		this.mResource = pResource;
		this.mClientContentConverter = pClientContentConverter;
	}

	public ResourceHandle getHandle() {
		return this.mResource.getHandle();
	}

	/**
	 * Adapts on first call and caches the result. Null data is neither converted nor cached, so
	 * later calls ask the wrapped resource again. Any type other than Content or Entry throws
	 * IllegalArgumentException.
	 */
	public Content getData() {
		if (this.mContent == null) {
			final Object data = this.mResource.getData();
			if (data instanceof Content) {

				// Nothing to adapt
				this.mContent = (Content) data;
			} else if (data instanceof Entry) {
				// The Entry is converted only once; later calls return the same Content object.
				this.mContent = this.mClientContentConverter.toContent((Entry) data);
			} else if (data != null) {
				throw new IllegalArgumentException(String.format(
						"Unknown data type : %s", data.getClass().getName()));
			}
		}

		return this.mContent;
	}
}
