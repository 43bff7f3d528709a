<#-- The notification templates' macros (thesis.notificationTemplates): the rows TemplateBuilder writes into a mail. -->
<#macro appealToTheUser user locale><p>${getAppealToTheUser(user, locale)}</p></#macro>
<#macro mainMsg message=""><p>${message}</p></#macro>
<#macro finishBeforeDate locale date=""><#if date?has_content><p><span style="font-weight:bold">${msg("finishBeforeDate", locale)}</span>: ${formatDateTime(date, locale)}</p></#if></#macro>
<#macro theme card locale>${getTheme(card, locale)}</#macro>
<#macro cardContent card locale>${getContent(card, locale)}</#macro>
<#macro senderComment locale needComment="false" comment="" userName=""><#if needComment == "true"><p><span style="font-weight:bold">${msg("senderComment", locale)}</span><#if userName?has_content> (${userName?html})</#if>: ${comment?html}</p></#if></#macro>
<#macro availableProcessOutcomesTable locale processOutcomesItems=[]><#if processOutcomesItems?has_content><p>${msg("availableProcessOutcomes", locale)}</p>
<table border="1" cellpadding="4"><#list processOutcomesItems as item><tr><td>${item.first?html}</td><td>${item.second.first}</td><td>${item.second.second}</td></tr></#list></table></#if></#macro>
<#macro participantsTable locale participantItems=[]><#if participantItems?has_content><p>${msg("participants", locale)}</p>
<table border="1" cellpadding="4"><#list participantItems as item><tr><td>${item.first?html}</td><td>${item.second?html}</td></tr></#list></table></#if></#macro>
<#macro cardLink cardLink="" cardType=""><#if cardLink?has_content><p>${cardType} <a href="${cardLink}">${cardLink}</a></p></#if></#macro>
