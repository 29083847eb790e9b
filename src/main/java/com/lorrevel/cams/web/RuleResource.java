package com.lorrevel.cams.web;

import com.lorrevel.cams.CamsConstants;
import com.lorrevel.cams.db.DatabaseSessionModule;
import com.lorrevel.cams.db.RuleAccess;
import com.lorrevel.cams.db.entity.RuleConfig;
import com.lorrevel.cams.rule.engine.RuleEngine;
import com.lorrevel.utils.rest.filters.RequiresPermission;
import com.lorrevel.utils.security.ClaimsPermissionCheck;
import com.lorrevel.utils.security.JWTPermission;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.ObjectGraph;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves rule configurations over REST with three tiers of access: all rules, rules in the
 * caller's domain, or a rule the caller was granted by ID. Domain-tier callers only see or change
 * rules whose containsDomain accepts the UUID in their jwt_domain claim.
 */
@Path("rule")
public class RuleResource {
	private final Logger log = LoggerFactory.getLogger(RuleResource.class);
	private final ObjectGraph deps;

	@Inject
	public RuleResource(ObjectGraph deps) {
		this.deps = deps;
	}


	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("byTag/{tag}")
	public String getRuleByTag(
		@PathParam("tag") String tag,
		@Context JwtClaims claims
	) throws MalformedClaimException {
		boolean allowedAll = ClaimsPermissionCheck.hasPermission(claims, JWTPermission.READ_RULES);
		boolean allowedDomain = ClaimsPermissionCheck.hasPermission(claims, JWTPermission.READ_DOMAIN_RULES);
		if (!allowedAll && !allowedDomain) {
			throw new ForbiddenException();
		}
		// The database module is closed on every path, including thrown web exceptions, and
		// RuleAccess is resolved from a graph extended with it, so no RuleAccess may outlive this
		// block.
		try(DatabaseSessionModule dbmodule = deps.get(DatabaseSessionModule.class)) {
			ObjectGraph dbdeps = deps.plus(dbmodule);
			List<RuleConfig> result = new ArrayList<>();
			List<RuleConfig> ruleConfigs = dbdeps.get(RuleAccess.class).getRuleConfigsForTag(tag);

			// This is null when the claim is absent or blank, and the loop then adds nothing for a
			// domain-tier caller, who gets a 404.
			UUID domain = getDomainClaim(claims);

			for (RuleConfig config : ruleConfigs) {
				if (allowedAll) {
					result.add(config);
				} else {
					if (domain != null && config.containsDomain(domain)) {
						result.add(config);
					}
				}
			}

			// An empty result after filtering gives 404, so a domain caller cannot tell "no rule
			// has this tag" from "none is in my domain".
			if (result.isEmpty()) {
				throw new NotFoundException();
			}

			try {
				// Only serialization failures become 500 here; this method has no general catch.
				return deps.get(ObjectMapper.class).writeValueAsString(result);
			} catch (JsonProcessingException jsonException) {
				throw new InternalServerErrorException(jsonException);
			}
		}
	}

	/**
	 * Returns null when jwt_domain is missing or blank, such as "  ". UUID.fromString throws
	 * IllegalArgumentException for a non-UUID value.
	 */
	protected UUID getDomainClaim(@Context JwtClaims claims) throws MalformedClaimException {
		if (claims.hasClaim("jwt_domain")) {
			final String domainStr = claims.getClaimValue("jwt_domain", String.class);
			if (StringUtils.isNotBlank(domainStr)) {
				return UUID.fromString(domainStr);
			}
		}
		return null;
	}

	/**
	 * Retrieves the list of rules matching a specific type
	 *
	 * If no matching rules are found a NotFound (404) response code
	 * will be issued.
	 *
	 * @param type The type of rule to retrieve
	 *
	 * @return If System Administration, the list of rules of that type
	 * 		   If Domain Administration, the list of rules of that type
	 * 				within your Domain
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	public String getRuleByType(
		@QueryParam("type") String type,
		@Context JwtClaims claims
	) {
		boolean allowedAll = ClaimsPermissionCheck.hasPermission(claims, JWTPermission.READ_RULES);
		boolean allowedDomain = ClaimsPermissionCheck.hasPermission(claims, JWTPermission.READ_DOMAIN_RULES);
		if (!allowedAll && !allowedDomain) {
			throw new ForbiddenException();
		}
		try (DatabaseSessionModule dbmodule = deps.get(DatabaseSessionModule.class)){
			ObjectGraph dbdeps = deps.plus(dbmodule);
			List<RuleConfig> result = dbdeps.get(RuleAccess.class).getRuleConfigs(type);
			// Only callers without READ_RULES are narrowed to their domain.
			if (!allowedAll) {
				UUID domain = getDomainClaim(claims);

				result = result.stream()
						.filter( r -> r.containsDomain(domain))
						.collect(Collectors.toList());
			}
			if ( result.size() <= 0) {
				throw new NotFoundException();
			}
			return deps.get(ObjectMapper.class).writeValueAsString(result);

		} catch (WebApplicationException we) {
			throw we;
		} catch (Exception e) {
			log.warn("Failed to get Rule with type: " + type, e);
			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * Retrieves a specific rule by ID
	 *
	 * @param id The ID of the rule to retrieve
	 *
	 * @brief Retrieves a specific rule by ID
	 *
	 * @return If System Administration, gets a specific rule by ID
	 * 		   If Domain Administration, gets specific rule by ID
	 * 				within your Domain
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("{id}")
	public String getRuleById(
		@PathParam("id") String id,
		@Context JwtClaims claims
	) {
		boolean allowedAll = ClaimsPermissionCheck.hasPermission(claims, JWTPermission.READ_RULES);
		boolean allowedDomain = ClaimsPermissionCheck.hasPermission(claims, JWTPermission.READ_DOMAIN_RULES);
		// The own-rule grant is checked against the requested ID, so it covers one rule at a time.
		boolean allowedOwn = ClaimsPermissionCheck.hasPermission(claims, JWTPermission.READ_OWN_RULES, id);
		if (!allowedAll && !allowedDomain && !allowedOwn) {
			throw new ForbiddenException();
		}
		try (DatabaseSessionModule dbmodule = deps.get(DatabaseSessionModule.class)){
			ObjectGraph dbdeps = deps.plus(dbmodule);
			RuleConfig result = dbdeps.get(RuleAccess.class).get(id);
			if (result == null) {
				throw new NotFoundException();
			}

			// A missing rule is reported as 404 before the domain check, even to domain-tier
			// callers.
			if (!allowedAll && !allowedOwn) {
				UUID domain = getDomainClaim(claims);
				if (!result.containsDomain(domain)) {
					throw new ForbiddenException();
				}
			}
			return deps.get(ObjectMapper.class).writeValueAsString(result);

		} catch (NotFoundException | ForbiddenException e) {
			throw e;
		} catch (Exception e) {
			log.warn("Failed to get Rule with id: " + id, e);
			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * This service returns a JSON response whose content will be the ID of the
	 * rule which was added/updated.  All other exceptions will be converted into
	 * InternalServerExceptions (500).
	 *
	 * If the supplied rule is missing or has no ID then a BadRequest (400)
	 * response code will be issued.  If a rule with the same ID already exists
	 * it is updated, otherwise the rule is added.
	 *
	 * @param config The RuleConfig to persist
	 *
	 * @brief Adds/updates a rule to the rule engine
	 *
	 * @return content with id of added rule
	 *
	 * @throws BadRequestException if the rule or its ID is missing.
	 * @throws InternalServerErrorException
	 */
	@PUT
	@Consumes({MediaType.APPLICATION_JSON})
	public Response add(RuleConfig config,
						@Context JwtClaims claims) {
		// Validation comes first because the own-rule check needs config.getId().
		if (config == null || StringUtils.isBlank(config.getId())) {
			log.warn("Got a request to add a bad rule configuration: {}", config);
			throw new BadRequestException();
		}
		boolean allowedAll = ClaimsPermissionCheck.hasPermission(claims, JWTPermission.MODIFY_RULES);
		boolean allowedDomain = ClaimsPermissionCheck.hasPermission(claims, JWTPermission.MODIFY_DOMAIN_RULES);
		boolean allowedOwn = ClaimsPermissionCheck.hasPermission(claims, JWTPermission.MODIFY_OWN_RULES, config.getId());
		if (!allowedAll && !allowedDomain && !allowedOwn) {
			throw new ForbiddenException();
		}
		try (DatabaseSessionModule dbmodule = deps.get(DatabaseSessionModule.class)){

			RuleAccess rules = deps.plus(dbmodule).get(RuleAccess.class);
			// A domain-tier caller may not overwrite a stored rule outside their domain, and the
			// incoming config must also contain their domain. An absent stored rule is allowed, so
			// such callers can create rules.
			if (!allowedAll && !allowedOwn) {
				RuleConfig currentRule = rules.get(config.getId());
				UUID domain = getDomainClaim(claims);

				if ((currentRule != null && !currentRule.containsDomain(domain)) ||
					!config.containsDomain(domain)) {
					throw new ForbiddenException();
				}
			}
			// Update first; when it reports nothing updated, the config is inserted, making this
			// an add-or-replace keyed by the config's own ID.
			if (!rules.updateRuleConfig(config.getId(), config)) {
				rules.addRuleConfig(config);
			}
			return Response.ok().entity("{\"id\" : \"" + config.getId() + "\"}").build();

		} catch (ForbiddenException e) {
			throw e;
		} catch (Exception e) {
			log.warn("Failed to add rule: ", e);
			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * Access is enforced by the RequiresPermission filter, not by a claims check in the body.
	 */
	@GET
	@Path("reload")
	@RequiresPermission(JWTPermission.MODIFY_RULES)
	public void reload() {
		RuleEngine engine = deps.get(RuleEngine.class);
		engine.reloadAll();
	}

	/**
	 *
	 * This service returns a JSON response whose content will be the ID of the
	 * rule which was removed.  All other exceptions will be converted into
	 * InternalServerExceptions (500).
	 *
	 * When removing a rule if no ID is supplied then a BadRequest (400)
	 * response code will be issued.
	 *
	 * If a domain administrator wishes to remove a rule outside their Domain
	 * then a Forbidden (403) response code will be issued.
	 *
	 * @param id The identity of the rule to delete
	 *
	 * @brief Removes a rule from the rule engine
	 *
	 * @return If System Administration, remove a rule from the system
	 * 		   If Domain Administration, remove a rule from their Domains
	 *
	 * @throws BadRequestException	if no ID is supplied
	 * @throws ForbiddenException	if the caller may not modify the rule
	 * @throws NotFoundException	if the supplied id isn't the ID of an rule
	 */
	@DELETE
	@Path("{id}")
	public Response remove(
		@PathParam("id") String id,
		@Context JwtClaims claims,
		@Context Boolean hasPermissions
	) {
		// A blank ID is rejected before any permission check.
		if (StringUtils.isBlank(id)) {
			log.warn("Got a request to delete without an ID.");
			throw new BadRequestException();
		}
		boolean allowedAll = ClaimsPermissionCheck.hasPermission(claims, JWTPermission.MODIFY_RULES);
		boolean allowedDomain = ClaimsPermissionCheck.hasPermission(claims, JWTPermission.MODIFY_DOMAIN_RULES);
		boolean allowedOwn = ClaimsPermissionCheck.hasPermission(claims, JWTPermission.MODIFY_OWN_RULES, id);

		if (!allowedAll && !allowedDomain && !allowedOwn) {
			throw new ForbiddenException();
		}

		try (DatabaseSessionModule dbmodule = deps.get(DatabaseSessionModule.class)){
			RuleAccess rules = deps.plus(dbmodule).get(RuleAccess.class);
			// For domain-tier callers a missing rule gives 403, the same as a rule in another
			// domain.
			if (!allowedAll && !allowedOwn) {
				final UUID domain = getDomainClaim(claims);
				RuleConfig ruleConfig = rules.get(id);
				if (ruleConfig == null || !ruleConfig.containsDomain(domain)) {
					throw new ForbiddenException();
				}
			}
			// A false result gives 404. Domain-tier callers reach this only if the rule existed
			// when it was read above.
			if (!rules.removeRuleConfig(id)) {
				throw new NotFoundException();
			}
			return Response.ok().entity("{\"id\" : \"" + id + "\"}").build();
		} catch (WebApplicationException w) {
			throw w;
		} catch (Exception e) {
			log.warn("Failed to remove rule: " + id, e);
			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * This service returns a JSON response whose content will be the ID of the
	 * rule which was updated.  All other exceptions will be converted into
	 * InternalServerExceptions (500).
	 *
	 * When updating a rule if no ID or config is supplied then a BadRequest (400)
	 * response code will be issued.
	 *
	 * If a domain administrator wishes to update a rule outside their Domain
	 * then a Forbidden (403) response code will be issued.
	 *
	 * @param id The identity of the rule to update
	 * @param config The new rule config
	 *
	 * @brief Updates an rule in the rule engine
	 *
	 * @return If System Administration, update  a rule for the system
	 * 		   If Domain Administration, update  a rule for their Domains
	 *
	 * @throws BadRequestException	if no ID or config is supplied
	 * @throws ForbiddenException	if the caller may not modify the rule
	 * @throws NotFoundException	if the supplied id isn't the ID of an rule
	 */
	@PUT
	@Path("{id}")
	@Consumes({MediaType.APPLICATION_JSON})
	public Response update(
			@PathParam("id") String id,
			RuleConfig config,
			@Context JwtClaims claims) {
		if (StringUtils.isBlank(id) || config == null) {
			log.warn("Got a request to update rule without an ID or config.");
			throw new BadRequestException();
		}
		boolean allowedAll = ClaimsPermissionCheck.hasPermission(claims, JWTPermission.MODIFY_RULES);
		boolean allowedDomain = ClaimsPermissionCheck.hasPermission(claims, JWTPermission.MODIFY_DOMAIN_RULES);
		boolean allowedOwn = ClaimsPermissionCheck.hasPermission(claims, JWTPermission.MODIFY_OWN_RULES, id);

		if (!allowedAll && !allowedDomain && !allowedOwn) {
			throw new ForbiddenException();
		}
		try (DatabaseSessionModule dbmodule = deps.get(DatabaseSessionModule.class)){
			RuleAccess rules = deps.plus(dbmodule).get(RuleAccess.class);
			// Both the stored rule and the replacement must contain the caller's domain, so a rule
			// cannot be moved out of it. A missing stored rule gives 403 here, not 404.
			if (!allowedAll && !allowedOwn) {
				final RuleConfig stored_config = rules.get(id);
				final UUID domain = getDomainClaim(claims);
				if (stored_config == null || !stored_config.containsDomain(domain) ||
					!config.containsDomain(domain)) {
					throw new ForbiddenException();
				}
			}
			// Unlike add, this never inserts; no matching rule means 404.
			if (!rules.updateRuleConfig(id, config)) {
				throw new NotFoundException();
			}
			return Response.ok().entity("{\"id\" : \"" + id + "\"}").build();

		} catch (WebApplicationException w) {
			throw w;
		} catch (Exception e) {
			log.warn("Failed to update rule: " + id, e);
			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * This service returns a JSON response whose content will be the ID of the
	 * rule which had its status changed.  All other exceptions will be converted
	 * into InternalServerExceptions (500).
	 *
	 * If the supplied status is not "enabled" or "disabled", a BadRequest (400) response
	 * code will be issued.  If the status was not changed a NotModified (304) response
	 * code will be issued.
	 *
	 * If a domain administrator wishes to update a rule outside their Domain
	 * then a Forbidden (403) response code will be issued.
	 *
	 * @param id The ID of the rule to have its status changed
	 * @param enable_or_disable The new status of the rule
	 *
	 * @brief Changes the status of the specified rule to enabled/disabled
	 *
	 * @return If System Administration, change status of a rule in the system
	 * 		   If Domain Administration, change status of a rule in their Domains
	 *
	 * @throws BadRequestException	if no ID or an unknown status is supplied
	 * @throws ForbiddenException	if the caller may not modify the rule
	 * @throws NotFoundException	if the supplied id isn't the ID of an rule
	 */
	@POST
	@Path("{id}/status/{enable_or_disable}")
	@Consumes({MediaType.APPLICATION_JSON})
	public Response update_status(@PathParam("id") String id,
								  @PathParam("enable_or_disable") String enable_or_disable,
								  @Context JwtClaims claims) {
		if (StringUtils.isBlank(id)) {
			log.warn("Got a request to update rule without an ID.");
			throw new BadRequestException();
		}
		boolean allowedAll = ClaimsPermissionCheck.hasPermission(claims, JWTPermission.MODIFY_RULES);
		boolean allowedDomain = ClaimsPermissionCheck.hasPermission(claims, JWTPermission.MODIFY_DOMAIN_RULES);
		boolean allowedOwn = ClaimsPermissionCheck.hasPermission(claims, JWTPermission.MODIFY_OWN_RULES, id);

		if (!allowedAll && !allowedDomain && !allowedOwn) {
			throw new ForbiddenException();
		}
		try (DatabaseSessionModule dbmodule = deps.get(DatabaseSessionModule.class)){
			RuleAccess rules = deps.plus(dbmodule).get(RuleAccess.class);
			// The domain check runs before the status is parsed, so a domain-tier caller with a
			// bad status on a foreign rule gets 403, not 400.
			if (!allowedAll && !allowedOwn) {
				final RuleConfig stored_config = rules.get(id);
				final UUID domain = getDomainClaim(claims);
				if (stored_config == null || !stored_config.containsDomain(domain)) {
					throw new ForbiddenException();
				}
			}

			final boolean enable;
			// Matching ignores case, so "Enabled" and "DISABLED" are accepted; any other value,
			// including null, gives 400.
			if (StringUtils.equalsIgnoreCase(CamsConstants.RULE_STATE_ENABLED, enable_or_disable)) {
				enable = true;
			} else if (StringUtils.equalsIgnoreCase(CamsConstants.RULE_STATE_DISABLED, enable_or_disable)) {
				enable = false;
			} else {
				throw new BadRequestException();
			}

			// A false result means either the rule does not exist or it already has this status.
			// Re-reading tells the two apart: 404 for a missing rule, 304 for an unchanged one.
			if (rules.updateRuleStatus(id, enable)) {
				return Response.ok().entity("{\"id\" : \"" + id + "\"}").build();
			} else {
				final RuleConfig rule = rules.get(id);
				if (rule == null) {
					throw new NotFoundException();
				} else {
					return Response.notModified().entity("{\"id\" : \"" + id + "\"}").build();
				}
			}
		} catch (WebApplicationException w) {
			throw w;
		} catch (Exception e) {
			log.warn("Failed to change status of rule: " + id, e);
			throw new InternalServerErrorException();
		}
	}
}
