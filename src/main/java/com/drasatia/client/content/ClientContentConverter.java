/*
 * Converts between domain Content objects and Abdera Atom entries by delegating to a
 * ContentConverter and a ContentDescriptorConverter supplied at construction. When an entry is
 * read back into Content, descriptor lookups by URI go to the content service through an internal
 * provider. Building an entry unwraps a ContentResourceAdapter to obtain the edit URI and reads an
 * optional lock URI from the content before handing both to the content converter.
 */
package com.drasatia.client.content;

import com.drasatia.abdera.ContentConverter;
import com.drasatia.abdera.ContentDescriptorConverter;
import com.drasatia.abdera.vdf.Model;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentDescriptorProvider;

import java.net.URI;

import org.apache.abdera.model.Entry;
import org.apache.commons.lang.Validate;

/**
 * Common utility class for handling adaption of {@link Content} to
 * {@link org.apache.abdera.model.Content} etc.
 */
public final class ClientContentConverter {
	private final DrasatiaContentService mContentService;

	private final ContentConverter mContentConverter;

	private final ContentDescriptorConverter mContentDescriptorConverter;

	private final ContentDescriptorProvider mContentDescriptorProvider;

	public ClientContentConverter(
			final DrasatiaContentService pContentService,
			final ContentConverter pContentConverter,
			final ContentDescriptorConverter pContentDescriptorConverter) {
		super();
		Validate.notNull(pContentService, "ContentService may not be null");
		Validate.notNull(pContentConverter, "ContentConverter may not be null");
		Validate.notNull(pContentDescriptorConverter,
				"ContentDescriptorConverter may not be null");
		this.mContentService = pContentService;
		this.mContentConverter = pContentConverter;
		this.mContentDescriptorConverter = pContentDescriptorConverter;

		// Adapts the content service to the ContentDescriptorProvider interface, so each
		// descriptor the content converter asks for during toContent is fetched from the service
		// by URI.
		this.mContentDescriptorProvider = new ContentDescriptorProvider() {
			public ContentDescriptor getContentDescriptor(final URI pURI) {
				return ClientContentConverter.this.mContentService
						.getContentDescriptor(pURI);
			}
		};
	}

	public Content toContent(final Entry pEntry) {
		return this.mContentConverter.toContent(
				this.mContentDescriptorProvider, pEntry);
	}

	public ContentDescriptor toContentDescriptor(final Model pModel, final URI pURI) {
		return this.mContentDescriptorConverter.toContentDescriptor(pModel, pURI);
	}

	/**
	 * pContent must not be null. The model URI comes from the descriptor of the object passed in,
	 * before any adapter is unwrapped.
	 */
	public Entry toEntry(final Content pContent) {
		Content content = pContent;
		final ContentDescriptor contentDescriptor = content.getDescriptor();
		final URI modelURI = contentDescriptor.getId();

		URI editURI = null;
		URI lockURI = null;
		// Only an adapter carries a resource handle, so only adapted content can get an edit URI.
		// The adaptee replaces it for conversion, and a null handle leaves the edit URI null.
		if (content instanceof ContentResourceAdapter) {
			final ContentResourceAdapter adapter = (ContentResourceAdapter) content;
			content = adapter.getAdaptee();
			final ResourceHandle handle = adapter.getHandle();

			if (handle != null) {
				editURI = handle.getURI();
			}
		}

		// Take the lock URI from the content's lock property, if it has one
		if (contentDescriptor
				.hasProperty(ContentDescriptorArchetypes.LOCK_URI)) {
			// The property is read from pContent, which may still be the adapter, not the
			// unwrapped adaptee. The value must be a String, or the cast fails, and it must be
			// valid URI syntax, or URI.create throws IllegalArgumentException.
			final String lockURIString = (String) pContent
					.getProperty(ContentDescriptorArchetypes.LOCK_URI);
			if (lockURIString != null) {
				lockURI = URI.create(lockURIString);
			}
		}

		// Edit and lock URIs stay null when the content has none.
		return this.mContentConverter.toEntry(content, modelURI, editURI,
				lockURI);
	}
}
