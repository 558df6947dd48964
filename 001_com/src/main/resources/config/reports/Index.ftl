<#if header??><#include header></#if>
<h2>${section.name}</h2>
<ul>
<#list report.index.entries as entry>
<#if entry.shownInParent>
<li><a href="${links[entry.id]}">${entry.name}</a></li>
</#if>
</#list>
</ul>
<#if footer??><#include footer></#if>
