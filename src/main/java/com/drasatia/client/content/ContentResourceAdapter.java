package com.drasatia.client.content;

import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentBase;

import org.apache.commons.lang.Validate;

/**
 * Adapter that adapts {@link Resource} wrapped {@link Content} to have a
 * {@link Content} based interface directly.
 */
public class ContentResourceAdapter extends Content implements Resource {
	private ResourceHandle mHandle;

	/**
	 * Initializing constructor
	 * 
	 * @param pAdaptee
	 *            the {@link Resource} to use when initializing the content
	 *            super class
	 */
	public ContentResourceAdapter(final Resource pAdaptee) {
		super(((Content) pAdaptee.getData()).getDescriptor());
		super.sync((ContentBase) pAdaptee.getData());
		this.mHandle = pAdaptee.getHandle();
	}

	public Content getData() {
		return this;
	}

	public ResourceHandle getHandle() {
		return this.mHandle;
	}

	public void setHandle(final ResourceHandle pHandle) {
		this.mHandle = pHandle;
	}

	@Override
	public void sync(final ContentBase pOther) {
		Validate.isTrue(pOther instanceof ContentResourceAdapter,
				"can only sync to other ContentResourceAdapters");
		super.sync(pOther);
		this.mHandle = ((Resource) pOther).getHandle();
	}

	@Override
	public ContentResourceAdapter copy() {
		return new ContentResourceAdapter(this);
	}

	public Content getAdaptee() {
		return super.copy();
	}
}
