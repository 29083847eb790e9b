/*
 * Serves a REST API for JSON documents addressed by type and id, passing every read and write to a
 * single DocumentRepository. Writes take their metadata from the query string, check key and value
 * lengths, and hand the repository a LoginNameProvider that yields the ON_BEHALF_OF header when
 * set or else the caller's principal name. After each write the stored document is read back, so
 * the response headers carry the version the repository assigned. Reads treat a document whose
 * content is null as missing. The byUser variants keep only documents whose metadata principalName
 * equals the path segment.
 */
package com.lorrevel.configdb.resource;

import com.lorrevel.configdb.model.Document;
import com.lorrevel.configdb.model.DocumentConflictException;
import com.lorrevel.configdb.model.DocumentInfo;
import com.lorrevel.configdb.model.DocumentNotFoundException;
import com.lorrevel.configdb.model.DocumentSet;
import com.lorrevel.configdb.repository.DocumentRepository;
import com.lorrevel.configdb.repository.DocumentRepositoryClobImpl;
import com.lorrevel.configdb.repository.LoginNameProvider;
import com.lorrevel.utils.rest.filters.RequiresSystem;
import com.evs.utils.logger.Slf4jLoggerManager;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.json.JSONException;
import org.json.JSONObject;

@Path("document")
@RequiresSystem
public class DocumentResource
{
	/**
	 * Header whose non-empty value replaces the authenticated principal as the login name recorded
	 * by save, update and soft delete.
	 */
	public static final String ON_BEHALF_OF_HEADER = "ON_BEHALF_OF";
	/**
	 * Header checked by deleteDocument; only a value that parses to true selects the hard delete
	 * path.
	 */
	public static final String HARD_DELETE_HEADER = "HARD_DELETE";
	/**
	 * Held as the interface type, so every endpoint goes through DocumentRepository even though
	 * the constructor takes the CLOB implementation.
	 */
	private final DocumentRepository m_documentRepository;

	@DaggerInject
	public DocumentResource(DocumentRepositoryClobImpl documentRepository)
	{
		this.m_documentRepository = documentRepository;
	}

	@Path("/{document_type}/id/{document_id}")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response saveDocument(@Context UriInfo uriInfo, @Context SecurityContext securityContext, @Context JwtClaims claims, @HeaderParam(ON_BEHALF_OF_HEADER) String onBehalfOf, @PathParam("document_type") String documentType, @PathParam("document_id") String documentId, JSONObject content)
	{
		try
		{
			DocumentInfo docId = new DocumentInfo();
			docId.setDocumentId(documentId);
			docId.setType(documentType);

			Document<JSONObject> doc = new Document<>();
			doc.setDocumentInfo(docId);
			// Every query parameter of the request becomes document metadata, so any extra
			// parameter on the POST is stored as metadata too.
			doc.setMetadata(extractMetadata(uriInfo));

			// Check that metadata keys (128 chars) and values (512 chars) stay within their length limits
			String[] metaDataKeys = JSONObject.getNames(doc.getMetadata());
			if (metaDataKeys != null)
			{
				for (String key : metaDataKeys)
				{
					if (key.length() > 128)
					{
						throw new BadRequestException("Metadata key is longer than 128 characters.");
					}
					// A multi-valued parameter is stored as a JSON array, so its text form is
					// counted, brackets and quotes included. For example, values a and b give
					// ["a","b"], which counts as 9 characters.
					if (String.valueOf(doc.getMetadata().opt(key)).length() > 512)
					{
						throw new BadRequestException("Metadata value is longer than 512 characters.");
					}
				}
			}
			doc.setDocumentContent(content);
			// The name is read here, before saving. If there is no principal, the failure lands in
			// the generic catch and becomes a 500, even when ON_BEHALF_OF is set.
			String userName = securityContext.getUserPrincipal().getName();
			if (StringUtils.isNotEmpty(onBehalfOf))
			{
				m_documentRepository.saveDocument(() -> onBehalfOf, doc);
			}
			else
			{
				m_documentRepository.saveDocument(() -> userName, doc);
			}
			// Read back after saving because the version is assigned by the repository and is
			// needed for both the Location URI and the version header.
			doc = m_documentRepository.findById(docId);
			// Location is relative, for example document/cfg/id/a1/version/3. JAX-RS resolves it
			// against the base URI when it writes the header.
			Response response = Response.created(buildLocation(doc.getDocumentInfo(), doc.getVersion())).build();
			doc.getDocumentInfo().buildHeader(response.getHeaders());

			response.getHeaders().putSingle("db_document_version", doc.getVersion());
			return response;
		}
		catch (DocumentConflictException | DocumentNotFoundException | BadRequestException e)
		{
			// These exceptions are rethrown unchanged so that they keep their own HTTP mapping.
			// Without this catch they would fall into the generic catch and become a 500.
			throw e;
		}
		catch (Exception e)
		{
			Slf4jLoggerManager.getSystemLogger().error(String.format("Error during save. Document Type: %s, documentId: %s", documentType, documentId), e);
			throw new InternalServerErrorException(e);
		}
	}

	private JSONObject extractMetadata(UriInfo uriInfo)
	{
		try
		{
			// Read as sent, so each name and value is decoded once, here.
			MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters(false);
			JSONObject jsonMetadata = new JSONObject();

			//query parameters is never null
			for (String nextQueryParam : queryParameters.keySet())
			{
				List<String> values = queryParameters.get(nextQueryParam);
				// A parameter with an empty value list is left out of the metadata altogether.
				if ((values != null) && (!values.isEmpty()))
				{
					// One value is stored as a plain string and several values as an array. So
					// ?env=a gives "a", while ?env=a&env=b gives ["a","b"].
					if (values.size() == 1)
					{
						jsonMetadata.put(decode(nextQueryParam), decode(values.get(0)));
					}
					else
					{
						jsonMetadata.put(decode(nextQueryParam), decode(values));
					}
				}
			}

			return jsonMetadata;
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}

	private String decode(String str)
	{
		try
		{
			// URLDecoder also turns + into a space. UTF-8 is a charset every JVM must support, so
			// the catch below is not expected to run.
			return URLDecoder.decode(str, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

	private List<String> decode(List<String> strList)
	{
		// Null input gives null and not an empty list. Otherwise the output has the same size and
		// order as the input.
		List<String> result = null;
		if (strList != null)
		{
			result = new ArrayList<>(strList.size());
			for (String n : strList)
			{
				result.add(decode(n));
			}
		}
		return result;
	}

	private URI buildLocation(DocumentInfo docId, String version)
	{
		try
		{
			StringBuilder uriStr = new StringBuilder();
			uriStr.append("document/").append(docId.getType());
			uriStr.append("/id/").append(docId.getDocumentId());
			// Without a version the URI stops at the id segment.
			if (version != null)
			{
				uriStr.append("/version/").append(version);
			}

			return new URI(uriStr.toString());
		}
		catch (URISyntaxException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Path("/{document_type}/id/{document_id}")
	@DELETE
	public Response deleteDocument(@Context SecurityContext context, @Context JwtClaims claims, @Context UriInfo uriInfo, @Context ContainerRequestContext crc, @HeaderParam(ON_BEHALF_OF_HEADER) String onBehalfOf, @HeaderParam(HARD_DELETE_HEADER) Boolean hardDelete, @PathParam("document_type") String documentType, @PathParam("document_id") String documentId)
	{
		DocumentInfo docId = new DocumentInfo();
		docId.setType(documentType);
		docId.setDocumentId(documentId);

		// The existence check runs before any deletion, so a missing document, or one whose
		// content is null, is reported as not found rather than passed to the repository.
		Document document = m_documentRepository.findById(docId);
		if ((document == null) || (document.getDocumentContent() == null))
		{
			throw new DocumentNotFoundException(documentType, documentId);
		}

		// A hard delete ignores ON_BEHALF_OF and the principal, because hardDeleteDocument takes
		// no login name.
		if (hardDelete != null && hardDelete.equals(Boolean.TRUE))
		{
			m_documentRepository.hardDeleteDocument(docId);
		}
		else if (StringUtils.isNotEmpty(onBehalfOf))
		{
			m_documentRepository.deleteDocument(() -> onBehalfOf, docId);
		}
		else
		{
			// Unlike saveDocument, the principal is read inside the lambda, so the lookup happens
			// only when the repository asks for the name.
			m_documentRepository.deleteDocument(() -> context.getUserPrincipal().getName(), docId);
		}

		return Response.ok().build();
	}

	@Path("/{document_type}/id/{document_id}/version/{document_version}")
	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateDocument(@Context UriInfo uriInfo, @Context SecurityContext securityContext, @Context JwtClaims claims, @Context ContainerRequestContext crc, @HeaderParam(ON_BEHALF_OF_HEADER) String onBehalfOf, @PathParam("document_type") String documentType, @PathParam("document_id") String documentId, @PathParam("document_version") String documentVersion, JSONObject content)
	{
		try
		{
			DocumentInfo docId = new DocumentInfo();
			docId.setType(documentType);
			docId.setDocumentId(documentId);

			// An update needs an existing document with content. Otherwise it fails as not found
			// instead of creating one the way the POST endpoint does.
			Document<JSONObject> currentDoc = m_documentRepository.findById(docId);
			if ((currentDoc == null) || (currentDoc.getDocumentContent() == null))
			{
				throw new DocumentNotFoundException(documentType, documentId);
			}

			Document<JSONObject> doc = new Document<>();
			doc.setDocumentInfo(docId);
			doc.setMetadata(extractMetadata(uriInfo));

			// Check that metadata keys (128 chars) and values (512 chars) stay within their length limits
			String[] metaDataKeys = JSONObject.getNames(doc.getMetadata());
			if (metaDataKeys != null)
			{
				for (String key : metaDataKeys)
				{
					if (key.length() > 128)
					{
						throw new BadRequestException("Metadata key is longer than 128 characters.");
					}
					if (String.valueOf(doc.getMetadata().opt(key)).length() > 512)
					{
						throw new BadRequestException("Metadata value is longer than 512 characters.");
					}
				}
			}
			doc.setDocumentContent(content);
			LoginNameProvider nameProvider;
			if (StringUtils.isNotEmpty(onBehalfOf))
			{
				nameProvider = () -> onBehalfOf;
			}
			else
			{
				nameProvider = () -> {
					return securityContext.getUserPrincipal().getName();
				};
			}
			// The version from the path is passed to the repository with the new content. Any
			// DocumentConflictException it throws reaches the client through the rethrow below.
			doc.setVersion(documentVersion);
			m_documentRepository.saveDocument(nameProvider, doc);
			// The body is empty, and the headers are added to the built response afterwards from a
			// fresh read of the document.
			Response response = Response.noContent().build();
			Document<JSONObject> updatedDoc = m_documentRepository.findById(docId);
			updatedDoc.getDocumentInfo().buildHeader(response.getHeaders());

			response.getHeaders().putSingle("db_document_version", updatedDoc.getVersion());

			return response;
		}
		catch (DocumentConflictException | DocumentNotFoundException | BadRequestException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			Slf4jLoggerManager.getSystemLogger().error(String.format("Error during update. Document Type: %s, documentId: %s", documentType, documentId), e);
			throw new InternalServerErrorException(e);
		}
	}

	@Path("/{document_type}/metadata")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response findDocumentsByMetadata(@Context UriInfo uriInfo, @PathParam("document_type") String documentType)
	{
		// Accepts every document, including those without metadata.
		return findDocumentsByMetadata(uriInfo, documentType, jsonObject -> true);
	}

	@Path("/{document_type}/metadata/byUser/{principalName}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response findDocumentsByMetadata(@Context UriInfo uriInfo, @Context JwtClaims claims, @PathParam("document_type") String documentType, @PathParam("principalName") String principalName)
	{
		return findDocumentsByMetadata(uriInfo, documentType, byUserReadPredicate(principalName));
	}

	/**
	 * Query parameters act as the metadata criteria for the repository search, and the predicate
	 * then narrows the result in memory. Null metadata is replaced by an empty object so that the
	 * predicate never receives null. With the byUser predicate, such a document has no
	 * principalName and is dropped.
	 */
	private Response findDocumentsByMetadata(UriInfo uriInfo, String documentType, Predicate<JSONObject> filter)
	{
		try
		{
			JSONObject metadata = extractMetadata(uriInfo);
			List<Document<JSONObject>> matchingDocuments = m_documentRepository.findByMetadata(documentType, metadata);
			matchingDocuments = matchingDocuments.stream()
					.filter(doc -> filter.test(doc.getMetadata() != null ? doc.getMetadata() : new JSONObject()))
					.collect(Collectors.toList());
			return Response.ok(matchingDocuments, MediaType.APPLICATION_JSON_TYPE).build();
		}
		catch (Exception e)
		{
			Slf4jLoggerManager.getSystemLogger().error("Error during findDocumentByMetadata. Document Type: " + documentType, e);
			throw new InternalServerErrorException(e);
		}
	}

	@Path("/{document_type}/id/{document_id}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response findDocumentById(@Context JwtClaims claims, @PathParam("document_type") String documentType, @PathParam("document_id") String documentId)
	{
		DocumentInfo docId = new DocumentInfo();
		docId.setDocumentId(documentId);
		docId.setType(documentType);
		Document<JSONObject> document = m_documentRepository.findById(docId);

		if ((document != null) && (document.getDocumentContent() != null))
		{
			return findDocumentHelper(document);
		}
		else
		{
			throw new DocumentNotFoundException(documentType, documentId);
		}
	}

	@Path("/{document_type}/id/{document_id}/state/{state}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response findDocumentById(@Context JwtClaims claims, @PathParam("document_type") String documentType, @PathParam("document_id") String documentId, @PathParam("state") String state)
	{
		DocumentInfo docId = new DocumentInfo();
		docId.setDocumentId(documentId);
		docId.setType(documentType);
		// The state is added to the lookup key, so findByIdAndState can fail where findById would
		// succeed. Both cases produce the same not-found error.
		docId.setState(state);
		Document<JSONObject> document = m_documentRepository.findByIdAndState(docId);

		if ((document != null) && (document.getDocumentContent() != null))
		{
			return findDocumentHelper(document);
		}
		else
		{
			throw new DocumentNotFoundException(docId.getType(), docId.getDocumentId());
		}
	}

	private Response findDocumentHelper(Document document)
	{
		// The whole Document, metadata included, is the body. findDocumentContentById returns only
		// the content.
		Response resp = Response.ok(document, MediaType.APPLICATION_JSON_TYPE).build();
		document.getDocumentInfo().buildHeader(resp.getHeaders());
		return resp;
	}

	@Path("/{document_type}/id/{document_id}/metadata")
	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject updateDocumentMetaData(@Context JwtClaims claims, @PathParam("document_type") String documentType, @PathParam("document_id") String documentId, JSONObject newMetaData)
	{
		// Here the body itself is the metadata, not the query string. getNames returns null for an
		// empty object, and then the checks are skipped.
		String[] metaDataKeys = JSONObject.getNames(newMetaData);
		if (metaDataKeys != null)
		{
			for (String key : metaDataKeys)
			{
				if (key.length() > 128)
				{
					throw new BadRequestException("Metadata key is longer than 128 characters.");
				}
				if (String.valueOf(newMetaData.opt(key)).length() > 512)
				{
					throw new BadRequestException("Metadata value is longer than 512 characters.");
				}
			}
		}
		DocumentInfo docInfo = new DocumentInfo();
		docInfo.setDocumentId(documentId);
		docInfo.setType(documentType);

		// The update runs inside a repository transaction. The method returns the request body as
		// received and does not read the stored metadata back.
		m_documentRepository.doTransaction(() -> m_documentRepository.updateMetaData(docInfo, newMetaData));

		return newMetaData;
	}

	@Path("/{document_type}/id/{document_id}/content")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response findDocumentContentById(@Context JwtClaims claims, @PathParam("document_type") String documentType, @PathParam("document_id") String documentId)
	{
		DocumentInfo docId = new DocumentInfo();
		docId.setDocumentId(documentId);
		docId.setType(documentType);
		Document<JSONObject> document = m_documentRepository.findById(docId);

		if ((document != null) && (document.getDocumentContent() != null))
		{
			Response resp = Response.ok(document.getDocumentContent(), MediaType.APPLICATION_JSON_TYPE).build();
			document.getDocumentInfo().buildHeader(resp.getHeaders());
			return resp;
		}
		else
		{
			throw new DocumentNotFoundException(documentType, documentId);
		}
	}

	@Path("/{document_type}/documentIds")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public List<DocumentInfo> listDocumentIds(@PathParam("document_type") String documentType) throws MalformedClaimException
	{
		// Lists the ids of every document of the type, with no user filter.
		return m_documentRepository.listAllDocumentIds(documentType);
	}

	@Path("/{document_type}/documentIds/ByUser/{principalName}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public List<DocumentInfo> listDocumentIds(@PathParam("document_type") String documentType, @PathParam("principalName") String principalName) throws MalformedClaimException
	{
		// The filtering is done by listMyDocumentIds in the repository, not by
		// byUserReadPredicate.
		return m_documentRepository.listMyDocumentIds(documentType, principalName);
	}

	@Path("/{document_type}/documentIdsAndDescriptions")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public List<JSONObject> listDocumentIdsAndDescriptions(@Context UriInfo uriInfo, @Context JwtClaims claims, @PathParam("document_type") String documentType)
	{
		return listDocumentIdsAndDescriptions(uriInfo, jsonObject -> true, documentType);
	}

	@Path("/{document_type}/documentIdsAndDescriptions/byUser/{principalName}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public List<JSONObject> listDocumentIdsAndDescriptions(@Context UriInfo uriInfo, @PathParam("principalName") String principalName, @PathParam("document_type") String documentType)
	{
		return listDocumentIdsAndDescriptions(uriInfo, byUserReadPredicate(principalName), documentType);
	}

	private List<JSONObject> listDocumentIdsAndDescriptions(UriInfo uriInfo, Predicate<JSONObject> filter, String documentType)
	{
		try
		{
			// Only the parameter names are used, and they come decoded because the no-argument
			// getQueryParameters is called. For example, ?a=1&b=2 passes the set {a, b}, and the
			// values are ignored.
			if (uriInfo.getQueryParameters().keySet().size() > 0)
			{
				// The predicate is given doc.getMetadata() directly. Unlike
				// findDocumentsByMetadata, null metadata is not replaced here.
				return m_documentRepository.listDocumentIdsAndDescriptions(documentType, doc -> filter.test(doc.getMetadata()), uriInfo.getQueryParameters().keySet());
			}
			else
			{
				return m_documentRepository.listDocumentIdsAndDescriptions(documentType, doc -> filter.test(doc.getMetadata()));
			}
		}
		catch (Exception e)
		{
			Slf4jLoggerManager.getSystemLogger().error(String.format("Error during list documentIDs and descriptions. Document Type: %s", documentType), e);
			throw new InternalServerErrorException(e);
		}
	}

	@Path("/{document_type}/backup")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public List<DocumentSet<JSONObject>> backup(@PathParam("document_type") String documentType)
	{
		// Returns everything stored for the type as DocumentSet entries, the same shape that
		// restore accepts.
		return m_documentRepository.getAll(documentType);
	}

	@Path("/{document_type}/restore")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public void restore(@PathParam("document_type") String documentType, @DefaultValue("false") @QueryParam("remove_existing") boolean removeExisting, List<DocumentSet<JSONObject>> documents)
	{
		// Removal and insertion share one transaction. When remove_existing is false (the
		// default), the documents are added alongside the existing ones.
		m_documentRepository.doTransaction(() -> {
			if (removeExisting)
			{
				m_documentRepository.removeAll(documentType);
			}

			m_documentRepository.putAll(documentType, documents);
		});
	}

	private Predicate<JSONObject> byUserReadPredicate(String principalName)
	{
		return metaData -> {
			// The comparison is exact and case-sensitive. optString gives a string even when the
			// key is absent, so a document without principalName never matches the name from the
			// path.
			return principalName.equals(metaData.optString("principalName"));
		};
	}

	@Path("/{document_type}/metadata/{metadata_key}/value/{metadata_value}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public List<String> getDocsFor(@PathParam("document_type") String documentType, @PathParam("metadata_key") String metadataKey, @PathParam("metadata_value") String metadataValue)
	{
		// Returns whatever strings getDocsForMetadata produces for one exact key and value. No
		// validation or decoding happens here.
		return m_documentRepository.getDocsForMetadata(documentType, metadataKey, metadataValue);
	}

	@Path("/{document_type}/metadata/{metadata_key}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Map<String, List<Document<JSONObject>>> getDocsForMetadataKey(@PathParam("document_type") String documentType, @PathParam("metadata_key") String metadataKey)
	{
		// Groups the documents of the type by the values found under the given metadata key, as
		// the repository builds the map.
		return m_documentRepository.getDocsForMetadataKey(documentType, metadataKey);
	}

	@Path("/{document_type}/domain/{domain}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public List<String> getDocsFor(@PathParam("document_type") String documentType, @PathParam("domain") String domain)
	{
		// Overloads the metadata getDocsFor above but matches on the domain path segment through
		// getDocsForDomain.
		return m_documentRepository.getDocsForDomain(documentType, domain);
	}
}
