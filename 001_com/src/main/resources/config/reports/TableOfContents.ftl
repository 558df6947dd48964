<#macro contents sections>
<ul>
<#list sections as entry>
<#if entry.shownInParent>
<li><#if entry.navigable><a href="${links[entry.id]}">${entry.name}</a><#else>${entry.name}</#if>
<#if entry.sectionList??><@contents entry.sectionList/></#if></li>
</#if>
</#list>
</ul>
</#macro>
<#if header??><#include header></#if>
<h2>${section.name}</h2>
<@contents report.rootSection.sectionList/>
<#if footer??><#include footer></#if>
