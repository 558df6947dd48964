<#include header>
<h2>${section.name}</h2>
<p>All pages completed.</p>
<#include footer>
